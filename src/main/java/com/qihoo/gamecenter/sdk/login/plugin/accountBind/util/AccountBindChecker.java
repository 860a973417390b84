package com.qihoo.gamecenter.sdk.login.plugin.accountBind.util;

import android.content.Context;
import android.content.SharedPreferences;

/** What the bind-phone page recorded: the device's phone is bound, or this user's account is. */
public class AccountBindChecker {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("qihoo_sdk_bind", Context.MODE_PRIVATE);
	}

	public static boolean isMobileBound(Context context) {
		return prefs(context).getBoolean("mobile_bound", false);
	}

	public static boolean isAccountBound(Context context, String userId) {
		return prefs(context).getBoolean("bound_" + userId, false);
	}
}
