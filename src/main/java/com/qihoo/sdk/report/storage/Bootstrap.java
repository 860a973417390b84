package com.qihoo.sdk.report.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.sdk.report.persist.DataCache;
import com.qihoo.sdk.report.persist.ReportStore;
import com.qihoo.sdk.report.upload.EventFlusher;

/**
 * The SDK's key-value store (a FilePreferences file; SettingsStore reads and writes the same one), and
 * the start of the SDK's upload parts.
 */
public final class Bootstrap {

    /**
     * A null context falls back to the application context held by GlobalConfig. Returns null when
     * neither is available, so every caller has to check for null before using the store.
     */
    static SharedPreferences store(Context context, String name) {
        if (context == null) {
            context = GlobalConfig.getApplicationContext();
        }
        return context == null ? null : FilePreferences.getInstance(context, name);
    }

    /** Puts the value (Boolean, Long or text; null removes the key) into the named store. */
    public static void commit(Context context, String name, String key, Object value) {
        SharedPreferences prefs = store(context, name);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // A null value removes the key. Any type not listed here, Integer included, is stored as
        // its String.valueOf text.
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.commit();
    }

    /**
     * GlobalConfig is set up first, so later calls with a null context can fall back to its
     * application context. Only the unnamed store is opened here.
     */
    public static void start(Context context) {
        GlobalConfig.init(context);
        store(context, null);
    }

    /**
     * Each getter returns def when no context can be found.
     */
    public static boolean getValue(Context context, String key, boolean def) {
        SharedPreferences prefs = store(context, null);
        return prefs == null ? def : prefs.getBoolean(key, def);
    }

    public static String getValue(Context context, String key, String def) {
        SharedPreferences prefs = store(context, null);
        return prefs == null ? def : prefs.getString(key, def);
    }

    public static long getValue(Context context, String key, long def) {
        SharedPreferences prefs = store(context, null);
        return prefs == null ? def : prefs.getLong(key, def);
    }

    public static String getStringValue(Context context, String key, String def) {
        return getValue(context, key, def);
    }

    public static String getString(Context context, String key, String def) {
        return getValue(context, key, def);
    }

    public static long getLong(Context context, String key, long def) {
        return getValue(context, key, def);
    }

    /**
     * The primitive is boxed to Boolean or Long, so commit picks putBoolean or putLong and not the
     * text branch.
     */
    public static void setValue(Context context, String key, boolean value) {
        commit(context, null, key, value);
    }

    public static void setValue(Context context, String key, String value) {
        commit(context, null, key, value);
    }

    public static void setValue(Context context, String key, long value) {
        commit(context, null, key, value);
    }

    /**
     * A null String removes the key instead of storing text.
     */
    public static void putValue(Context context, String key, String value) {
        commit(context, null, key, value);
    }

    public static void putValue(Context context, String key, long value) {
        commit(context, null, key, value);
    }

    /** Writes into the named store (the flag has no use here). */
    public static void saveRecord(String name, Context context, String key, String value, boolean flag) {
        commit(context, name, key, value);
    }

    /** Drops the mark a report type left (type 3 is kept until its header is stored). */
    public static void reportType(Context context, String key) {
        // Committing null removes the key.
        commit(context, null, key, null);
    }

    /** Readies the parts an upload round uses: the config, the store and the sender. */
    public static void upload(Context context) {
        GlobalConfig.loadConfig(context);
        DataCache.init(context);
        // The isStarted check means repeated upload rounds start the sender only once.
        if (!EventFlusher.isStarted()) {
            EventFlusher.start(context);
        }
    }

    /**
     * Returns false before DataCache is initialised, without touching ReportStore.
     */
    public static boolean hasMoreData(Context context) {
        return DataCache.isInitialized() && !ReportStore.getInstance().isNothingToSend(context);
    }
}
