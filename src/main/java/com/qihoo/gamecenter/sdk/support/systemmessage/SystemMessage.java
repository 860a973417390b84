/*
 * Holds one message from the message server's answer. Each field is read once with optString, so a
 * missing key gives an empty string rather than null.
 */
package com.qihoo.gamecenter.sdk.support.systemmessage;

import org.json.JSONObject;

/** A system message of the message server: {"id","title","content"}. */
public class SystemMessage {
    private final String id;
    private final String title;
    private final String content;

    public SystemMessage(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        content = json.optString("content");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
