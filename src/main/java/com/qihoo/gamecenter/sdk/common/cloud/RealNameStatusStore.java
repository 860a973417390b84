package com.qihoo.gamecenter.sdk.common.cloud;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Each user's real-name state, by qihoo user id: whether the real-name page was done, and the status the
 * anti-addiction server last answered (1 verified; anything else, or none yet, leaves anti-addiction on).
 */
public class RealNameStatusStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("qihoo_sdk_realname", Context.MODE_PRIVATE);
    }

    public static boolean hasRealNameVerified(Context context, String uid) {
        return prefs(context).getBoolean("verified_" + uid, false);
    }

    public static void setRealNameVerified(Context context, boolean verified, String uid) {
        prefs(context).edit().putBoolean("verified_" + uid, verified).apply();
    }

    public static void saveRealNameStatus(Context context, int status, String uid) {
        prefs(context).edit().putInt("status_" + uid, status).apply();
    }

    public static boolean isAntiAddictionNeeded(Context context, String uid) {
        return prefs(context).getInt("status_" + uid, 0) != 1;
    }
}
