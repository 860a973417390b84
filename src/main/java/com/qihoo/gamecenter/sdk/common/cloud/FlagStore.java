package com.qihoo.gamecenter.sdk.common.cloud;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's flags kept across runs (init config, message versions, pay switches). Every value is kept
 * as text, so a flag written as a number or a boolean also reads back as a string.
 */
public class FlagStore {
    private static final String PREFS = "qihoo_sdk_flags";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setString(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    /** "" when the flag was never written. */
    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    public static void putBoolean(Context context, String key, boolean value) {
        putString(context, key, String.valueOf(value));
    }

    public static void setBoolean(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        String value = getString(context, key, null);
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public static void putInt(Context context, String key, int value) {
        putString(context, key, String.valueOf(value));
    }

    public static void setInt(Context context, String key, int value) {
        putInt(context, key, value);
    }

    /** 0 when the flag was never written (or isn't a number). */
    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    /** defValue when the flag was never written (or isn't a number). */
    public static int getInt(Context context, String key, int defValue) {
        try {
            return Integer.parseInt(getString(context, key, String.valueOf(defValue)));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
