package com.qihoo.sdk.report.storage;

import android.content.Context;

import org.json.JSONObject;

/**
 * The records the SDK writes itself: a crash record, and the report sent once a day when storage is full.
 */
public final class FallbackReport {

    public static JSONObject build(String crash, String logcat, String level, String activity, long time, String appVersion) {
        JSONObject record = new JSONObject();
        try {
            record.put("content", crash);
            record.put("logcat", logcat);
            record.put("level", level);
            record.put("activity", activity);
            record.put("time", time);
            record.put("vn", appVersion);
        } catch (Throwable t) {
            CommonUtil.logError("FallbackReport", "build", t);
        }
        return record;
    }

    /** A native crash record: the dump in content; complete is false when it was cut at the size limit. */
    public static JSONObject build(String dump, String level, String activity, long time, String appVersion, boolean complete) {
        JSONObject record = build(dump, null, level, activity, time, appVersion);
        JsonUtil.putValue(record, "complete", complete);
        return record;
    }

    public static JSONObject create(Context context, long freeBytes) {
        JSONObject report = new JSONObject();
        try {
            JSONObject storage = new JSONObject();
            storage.put("free", freeBytes);
            storage.put("min", GlobalConfig.getMinStorageSize());
            storage.put("time", System.currentTimeMillis());
            report.put("header", HeaderManager.getHeader(context, CommonUtil.loadAppKey(context)));
            report.put("storage", storage);
        } catch (Throwable t) {
            CommonUtil.logError("FallbackReport", "create", t);
        }
        return report;
    }
}
