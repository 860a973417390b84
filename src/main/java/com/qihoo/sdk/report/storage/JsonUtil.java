/*
 * Null-tolerant helpers over org.json that return a default, or log and return, instead of
 * throwing.
 */
package com.qihoo.sdk.report.storage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe JSON helpers.
 */
public final class JsonUtil {

    /** Sets key to value; a null value removes the key. */
    public static void putValue(JSONObject json, String key, Object value) {
        if (json == null || key == null) {
            return;
        }
        try {
            if (value == null) {
                json.remove(key);
            } else {
                json.put(key, value);
            }
        } catch (Throwable t) {
            CommonUtil.logError("JsonUtil", "", t);
        }
    }

    public static void setValue(JSONObject json, String key, Object value) {
        putValue(json, key, value);
    }

    public static String optString(JSONObject json, String key, String def) {
        // isNull covers both a missing key and an explicit JSON null. An explicit null therefore
        // returns def instead of the text "null" that optString would give.
        if (json == null || key == null || json.isNull(key)) {
            return def;
        }
        return json.optString(key, def);
    }

    public static String getString(JSONObject json, String key, String def) {
        return optString(json, key, def);
    }

    public static long getLong(JSONObject json, String key, long def) {
        if (json == null || key == null) {
            return def;
        }
        // optLong also converts numbers in other forms, so "42" or 42.9 both give 42. A value that
        // can't be converted gives def.
        return json.optLong(key, def);
    }

    /** Adds item to the array at key, creating the array. */
    public static void appendItem(JSONObject json, String key, JSONObject item) {
        try {
            // If key holds a value that is not an array, this gives null and the value is replaced
            // by a new array. A null json throws here and is caught and logged.
            JSONArray array = json.optJSONArray(key);
            if (array == null) {
                array = new JSONArray();
                json.put(key, array);
            }
            array.put(item);
        } catch (Throwable t) {
            CommonUtil.logError("JsonUtil", "", t);
        }
    }
}
