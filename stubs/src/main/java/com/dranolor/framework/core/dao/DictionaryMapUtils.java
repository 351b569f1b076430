package com.dranolor.framework.core.dao;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.Collection;

/**
 * Replacement (stubs/) of the outside framework's dictionary mapping. A stand-in for the
 * platform's data dictionary service: the catalogs are read from the data file dictionary.json
 * on the class path, {"catalog":{"key":"text", …}, …}.
 */
public abstract class DictionaryMapUtils {
    private static JSONObject dictionary;

    private static synchronized JSONObject getDictionary() {
        if (dictionary == null) {
            try (InputStream in = DictionaryMapUtils.class.getResourceAsStream("/dictionary.json")) {
                dictionary = in == null ? new JSONObject() : JSON.parseObject(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return dictionary;
    }

    /**
     * Adds to each JSON object of the array the texts of the dictionary fields of the classes.
     */
    public static JSONArray mapJsonArray(JSONArray objs, Class<?>... types) {
        for (Object obj : objs) {
            if (obj instanceof JSONObject) {
                mapJsonObject((JSONObject) obj, types);
            }
        }
        return objs;
    }

    /**
     * An object, or each object of a collection, as JSON with the texts of its dictionary fields.
     */
    public static Object mapObject(Object obj) {
        if (obj instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) obj) {
                array.add(mapObject(item));
            }
            return array;
        }
        Object json = JSON.toJSON(obj);
        if (json instanceof JSONObject) {
            mapJsonObject((JSONObject) json, obj.getClass());
        }
        return json;
    }

    private static void mapJsonObject(JSONObject json, Class<?>... types) {
        for (Class<?> type : types) {
            for (Field field : type.getDeclaredFields()) {
                DictionaryMap dictionaryMap = field.getAnnotation(DictionaryMap.class);
                JSONObject catalog = dictionaryMap == null ? null : getDictionary().getJSONObject(dictionaryMap.value());
                if (catalog != null && json.get(field.getName()) != null) {
                    json.put(dictionaryMap.fieldName(), catalog.getString(json.getString(field.getName())));
                }
            }
        }
    }
}
