package com.qihoo.sdk.report.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;

/**
 * Settings, tags and ids: kept in Bootstrap's store (named stores for the five-argument forms), so that a
 * value written through either class is read through the other.
 */
public final class SettingsStore {
    private static final String TAG_STORE = "QH_SDK_tags";

    public static String getString(String name, Context context, String key, String def, boolean flag) {
        SharedPreferences prefs = Bootstrap.store(context, name);
        return prefs == null ? def : prefs.getString(key, def);
    }

    public static void putString(String name, Context context, String key, String value, boolean flag) {
        Bootstrap.saveRecord(name, context, key, value, flag);
    }

    public static long getLong(Context context, String key, long def) {
        return Bootstrap.getValue(context, key, def);
    }

    public static String getString(Context context, String key, String def) {
        return Bootstrap.getValue(context, key, def);
    }

    public static void putString(Context context, String key, String value) {
        Bootstrap.setValue(context, key, value);
    }

    /** Puts the tag text in slot (0-9), header field "tag" + (slot + 1); a slot holds one tag. */
    public static void putInt(Context context, String tag, int slot) {
        SharedPreferences prefs = Bootstrap.store(context, TAG_STORE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (Object entry : prefs.getAll().entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            if (e.getValue() instanceof Number && ((Number) e.getValue()).intValue() == slot) {
                editor.remove((String) e.getKey());
            }
        }
        editor.putInt(tag, slot);
        editor.commit();
    }

    /** The ten numbered tags by slot (null where none). */
    public static String[] getTags(Context context) {
        String[] tags = new String[10];
        SharedPreferences prefs = Bootstrap.store(context, TAG_STORE);
        if (prefs == null) {
            return tags;
        }
        Iterator it = prefs.getAll().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getValue() instanceof Number) {
                int slot = ((Number) e.getValue()).intValue();
                if (slot >= 0 && slot < tags.length) {
                    tags[slot] = (String) e.getKey();
                }
            }
        }
        return tags;
    }
}
