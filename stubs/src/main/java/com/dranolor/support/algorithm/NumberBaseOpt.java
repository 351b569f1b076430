package com.dranolor.support.algorithm;

import java.math.BigDecimal;

/**
 * Replacement (stubs/) of the outside support library's number conversion.
 */
public abstract class NumberBaseOpt {
    public static Integer castObjectToInteger(Object obj, Integer defaultValue) {
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        try {
            return obj == null ? defaultValue : new BigDecimal(obj.toString().trim()).intValue();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
