/*
 * Holds a registration result and renders it as text, preferring the JSON object, then response,
 * then responseText.
 */
package com.qihoo.gamecenter.sdk.login.plugin.realname;

import org.json.JSONObject;

public class RegisterResult {
    public int errno = -1;
    public JSONObject json = null;
    public String response = null;
    public String responseText = null;

    public String toText() {
        if (json != null) {
            return json.toString();
        }
        if (response != null) {
            return response;
        }
        // Returns null when all three fields are still null.
        return responseText;
    }
}
