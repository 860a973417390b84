/*
 * Keeps per-key marks in Bootstrap's key-value store, either as a date string compared with
 * today's date or as a millisecond timestamp compared with an interval. Several methods just call
 * another, so different names read and write the same stored value.
 */
package com.qihoo.sdk.report.storage;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Per-key marks in Bootstrap's store: "done today" (a date) and "done at" (a time, for intervals in seconds).
 */
public final class ExceptionDateStore {

    public enum DateKey {
        TodayExceptionDate, TodayNativeExceptionDate
    }

    public enum ExceptionKey {
        LastSendDate, SurvivalSendDate, SurvivalSendTime, SurvivalSaveDate
    }

    private static String today() {
        // The pattern yyyyMMdd with Locale.US gives ASCII digits whatever the device locale, so a
        // stored mark compares equal on later calls. The date uses the device's default time zone.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public static boolean isToday(Context context, String key) {
        // A key that was never marked reads as the empty default, so it never counts as today.
        return today().equals(Bootstrap.getValue(context, key, ""));
    }

    public static boolean isRecorded(Context context, String key) {
        return isToday(context, key);
    }

    public static boolean hasRecord(Context context, String key) {
        return isToday(context, key);
    }

    public static void markToday(Context context, String key) {
        Bootstrap.setValue(context, key, today());
    }

    public static void saveDate(Context context, String key) {
        markToday(context, key);
    }

    public static void updateTime(Context context, String key) {
        Bootstrap.setValue(context, key, System.currentTimeMillis());
    }

    public static void markDone(Context context, String key) {
        updateTime(context, key);
    }

    /** True when intervalSec seconds have passed since updateTime(key), or it never ran. */
    public static boolean isExpired(Context context, String key, long intervalSec) {
        long last = Bootstrap.getValue(context, key, 0L);
        // Math.abs makes a clock set backwards count as elapsed too. For example, a stored time
        // 10000 ms ahead of now with intervalSec 5 gives 10000 >= 5000, so the key is expired. A
        // key never set reads 0, so the gap is the whole current time and counts as expired.
        return Math.abs(System.currentTimeMillis() - last) >= intervalSec * 1000L;
    }

    public static boolean shouldMerge(Context context, String key, long intervalSec) {
        return isExpired(context, key, intervalSec);
    }
}
