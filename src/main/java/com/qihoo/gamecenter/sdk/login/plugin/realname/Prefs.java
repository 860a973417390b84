/*
 * Keeps the login plugin's values in one private SharedPreferences file. Each put opens an editor
 * and calls apply(), so the change is seen in memory at once and written to disk in the
 * background. The named savers wrap the generic puts with fixed keys.
 */
package com.qihoo.gamecenter.sdk.login.plugin.realname;

import android.content.Context;
import android.content.SharedPreferences;

/** The login plugin's preferences. */
public class Prefs {
	private static final String PREFS = "qihoo_sdk_login";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * apply() does not wait for the disk write, so a process killed right after may lose the
	 * value.
	 */
	public static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static void putLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).apply();
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	/** The account of the last login. */
	public static void saveAccount(Context context, String account) {
		putString(context, "account", account);
	}

	public static void setLoginSuccess(Context context, boolean success) {
		putBoolean(context, "login_success", success);
	}

	/** The user info a host-side account import left, "" when none. */
	public static String getUserInfo(Context context) {
		// A key that was never written reads as "" rather than null.
		return prefs(context).getString("user_info", "");
	}
}
