package com.qihoo.gamecenter.sdk.common.cloud;

import org.json.JSONObject;

/** Null-safe reads of answer fields: a missing object or field reads as "" / null. */
public class JsonUtils {
    public static String getString(JSONObject json, String name) {
        return json == null || json.isNull(name) ? "" : json.optString(name, "");
    }

    public static JSONObject getJSONObject(JSONObject json, String name) {
        return json == null ? null : json.optJSONObject(name);
    }
}
