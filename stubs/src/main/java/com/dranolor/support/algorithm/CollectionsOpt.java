package com.dranolor.support.algorithm;

import java.util.HashMap;

/**
 * Replacement (stubs/) of the outside support library's collection helpers.
 */
public abstract class CollectionsOpt {
    /**
     * A map of the given key, value, key, value ... pairs.
     */
    public static HashMap<String, Object> createHashMap(Object... keyValues) {
        HashMap<String, Object> map = new HashMap<>(keyValues.length);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
        }
        return map;
    }
}
