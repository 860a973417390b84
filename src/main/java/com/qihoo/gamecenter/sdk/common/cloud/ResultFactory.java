package com.qihoo.gamecenter.sdk.common.cloud;

import org.json.JSONObject;

/** The HTTP layer's answer: {"error_code","error_msg","content"}; JSON content stays an object. */
public class ResultFactory {
    public static String buildResult(int code, String msg, String content) {
        JSONObject result = new JSONObject();
        try {
            result.put("error_code", code);
            result.put("error_msg", msg);
            Object value = content == null ? "" : content;
            try {
                value = new JSONObject(content);
            } catch (Exception notAnObject) {
                // plain text stays text
            }
            result.put("content", value);
        } catch (Exception e) {
            Logger.error("ResultFactory", e.toString());
        }
        return result.toString();
    }

    /** The content of such an answer as text (a JSON object's text), null when the answer has none. */
    public static String getContent(String result) {
        try {
            Object content = new JSONObject(result).opt("content");
            return content == null || "".equals(content) ? null : content.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The JSON object of a text, null when it isn't one. */
    public static JSONObject parseJson(String text) {
        try {
            return text == null ? null : new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }
}
