package com.qihoo.cache.json;

import android.content.Context;

import com.qihoo.sdk.report.QHStatAgent.DataUploadLevel;
import com.qihoo.sdk.report.config.ControlFlag;

import org.json.JSONObject;

/**
 * The local queue of stat reports (ReportStorage): records are written by level, merged into the
 * backup file, and read and removed line by line by the uploader.
 */
public interface ReportStore {
    void addEvent(Context context, String tag, String key, String group, JSONObject event, DataUploadLevel level);

    void addRecord(Context context, String tag, String key, JSONObject record, DataUploadLevel level);

    void writeHeader(Context context, String tag, JSONObject header, long type, DataUploadLevel level);

    void filterHeaders(Context context, String tag, ControlFlag flag);

    void removeKey(Context context, String tag, String key);

    boolean isEmpty(Context context);

    void merge();

    byte[] getReportData(Context context);

    boolean removeFirstReport();

    void clearBackup();
}
