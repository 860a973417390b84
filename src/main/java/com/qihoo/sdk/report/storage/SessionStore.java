/*
 * Reads a long from the named Bootstrap store, giving 0 when the store can't be opened or the key
 * is missing.
 */
package com.qihoo.sdk.report.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Session counters kept in a named store.
 */
public final class SessionStore {
    public static long getValue(Context context, String name, String key) {
        SharedPreferences prefs = Bootstrap.store(context, name);
        return prefs == null ? 0L : prefs.getLong(key, 0L);
    }
}
