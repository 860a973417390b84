package com.qihoo.gamecenter.sdk.login.plugin.cache;

import android.content.Context;
import android.content.SharedPreferences;

/** Each account's QT (its Q/T login cookies) from its last login, kept for the next automatic login. */
public class QtCache {
	private final SharedPreferences prefs;

	private QtCache(Context context) {
		prefs = context.getSharedPreferences("qihoo_sdk_qt", Context.MODE_PRIVATE);
	}

	public static QtCache getInstance(Context context) {
		return new QtCache(context);
	}

	public String getQt(String account) {
		return prefs.getString("qt_" + account, "");
	}

	public void saveQt(String account, String qt) {
		prefs.edit().putString("qt_" + account, qt).apply();
	}

	/** An online account: its QT is what a later login needs (the token and result come again with it). */
	public void saveTokenAccount(String account, String token, String qt, String result) {
		saveQt(account, qt);
	}
}
