/*
 * Keeps each app key's A/B test values in a store of its own, named abtest_ followed by the key:
 * reads go through the SharedPreferences that FilePreferences gives for that name, writes through
 * Bootstrap.commit on the same name.
 */
package com.qihoo.mysdk.report.abtest;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.sdk.report.storage.Bootstrap;
import com.qihoo.sdk.report.storage.FilePreferences;

/**
 * The A/B test values of one app key, in a store of the SDK's (Bootstrap's named stores).
 */
final class PrefUtil {

    /**
     * Reads and writes must use this one name, or a value put for an app key is not found by the
     * getters; a null key gives the store abtest_null.
     */
    private static String storeName(String appKey) {
        return "abtest_" + appKey;
    }

    static SharedPreferences getPreferences(Context context, String appKey) {
        return FilePreferences.getInstance(context, storeName(appKey));
    }

    static long getLong(Context context, String appKey, String key, long def) {
        return getPreferences(context, appKey).getLong(key, def);
    }

    static String getString(Context context, String appKey, String key, String def) {
        return getPreferences(context, appKey).getString(key, def);
    }

    static void put(Context context, String appKey, String key, Object value) {
        Bootstrap.commit(context, storeName(appKey), key, value);
    }
}
