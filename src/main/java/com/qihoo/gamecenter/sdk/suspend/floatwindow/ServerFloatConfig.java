/*
 * Parses the server's float menu entries into MenuEntry objects, one for each item in the menu
 * answer's items array.
 */
package com.qihoo.gamecenter.sdk.suspend.floatwindow;

import org.json.JSONObject;

/** The server's float config entries. */
public class ServerFloatConfig {

    /** One entry: {"id","tag","title","url","icon_url","enabled":1,"function_code"}. */
    public static class MenuEntry {
        public String tag;
        public String url;
        public String title;
        public String iconUrl;
        private final int id;
        private final int functionCode;
        private final boolean enabled;

        public MenuEntry(JSONObject json) {
            // A null object, as optJSONObject gives for an item that isn't an object, is replaced
            // by an empty one so every field takes its default.
            if (json == null) {
                json = new JSONObject();
            }
            tag = json.optString("tag");
            url = json.optString("url");
            title = json.optString("title");
            iconUrl = json.optString("icon_url");
            id = json.optInt("id");
            functionCode = json.optInt("function_code");
            // enabled defaults to 1, so an entry without the key is on; any other value, such as 0
            // or 2, turns it off.
            enabled = json.optInt("enabled", 1) == 1;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getId() {
            return id;
        }

        public int getFunctionCode() {
            return functionCode;
        }
    }
}
