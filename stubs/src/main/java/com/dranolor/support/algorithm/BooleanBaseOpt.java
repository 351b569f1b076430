package com.dranolor.support.algorithm;

import org.apache.commons.lang3.StringUtils;

/**
 * Replacement (stubs/) of the outside support library's boolean conversion.
 */
public abstract class BooleanBaseOpt {
    public static Boolean castObjectToBoolean(Object obj, Boolean defaultValue) {
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        if (obj instanceof Number) {
            return ((Number) obj).intValue() != 0;
        }
        String s = obj == null ? null : obj.toString().trim();
        if (StringUtils.equalsAnyIgnoreCase(s, "true", "t", "yes", "y", "on", "1")) {
            return true;
        }
        if (StringUtils.equalsAnyIgnoreCase(s, "false", "f", "no", "n", "off", "0")) {
            return false;
        }
        return defaultValue;
    }
}
