package com.dranolor.support.algorithm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Replacement (stubs/) of the outside support library's string conversions.
 */
public abstract class StringBaseOpt {
    public static String castObjectToString(Object obj) {
        return obj == null ? null : obj.toString();
    }

    /**
     * A collection, an array or a comma-separated string as a list of strings.
     */
    public static List<String> objectToStringList(Object obj) {
        if (obj == null) {
            return null;
        }
        Collection<?> items = obj instanceof Collection ? (Collection<?>) obj
            : obj instanceof Object[] ? Arrays.asList((Object[]) obj)
            : Arrays.asList(obj.toString().split(","));
        List<String> list = new ArrayList<>(items.size());
        for (Object item : items) {
            if (item != null && !item.toString().trim().isEmpty()) {
                list.add(item.toString().trim());
            }
        }
        return list;
    }
}
