package com.qihoo.gamecenter.sdk.support.gameunionplugin;

import android.content.Context;

/**
 * Stand-in for the 360 game-union plugin helper, outside code that opens pages in the game centre's
 * plugin. The plugin can't be had here: it is reported absent, so callers open the page themselves.
 */
public class GameUnionPluginHelper {
    /** Whether the plugin opened the URL: never, there is no plugin. */
    public static boolean openUrl(Context context, String url) {
        return false;
    }
}
