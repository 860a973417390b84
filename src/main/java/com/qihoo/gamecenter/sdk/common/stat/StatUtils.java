/*
 * Keeps one boolean in a private SharedPreferences file; both methods open the same file and key,
 * so a value set by one is what the other reads.
 */
package com.qihoo.gamecenter.sdk.common.stat;

import android.content.Context;

/** Whether the user has accepted the privacy terms, kept across runs. */
public class StatUtils {
    private static final String PREFS = "qihoo_sdk_stat";
    private static final String KEY_PRIVACY = "privacy_accepted";

    public static boolean isPrivacyAccepted(Context context) {
        // Reads false until setPrivacyAccepted has stored a value.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PRIVACY, false);
    }

    public static void setPrivacyAccepted(Context context, boolean accepted) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PRIVACY, accepted).apply();
    }
}
