package com.qihoo.mysdk.report.abtest;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.sdk.report.storage.FilePreferences;

/**
 * The A/B test values of one app key, in the SDK's preference files.
 */
final class PrefUtil {

    static SharedPreferences getPreferences(Context context, String appKey) {
        return FilePreferences.getInstance(context, "abtest_" + appKey);
    }

    static long getLong(Context context, String appKey, String key, long def) {
        return getPreferences(context, appKey).getLong(key, def);
    }

    static String getString(Context context, String appKey, String key, String def) {
        return getPreferences(context, appKey).getString(key, def);
    }

    static void put(Context context, String appKey, String key, Object value) {
        SharedPreferences.Editor editor = getPreferences(context, appKey).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.commit();
    }
}
