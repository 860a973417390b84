package com.qihoo.gamecenter.sdk.login.plugin.realname;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

/** The SDK pages' fixed font size, and the game-centre server they talk to. */
public class FontSizeHelper {
	public static String serverUrl = "https://mgame.gamecenter.example";

	/** The page keeps its layout whatever font scale the user chose. */
	public static void setFontSize(Activity activity) {
		Resources res = activity.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.fontScale = 1.0f;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
