/*
 * The interface declares the local event store that DataCache and EventFlusher use. Callers save
 * records and headers, move written records into a send queue with mergeReports, and read and trim
 * that queue one line at a time with readReport and truncateReport.
 */
package com.qihoo.sdk.report.persist;

import android.content.Context;

import com.qihoo.sdk.report.QHStatAgent.DataUploadLevel;
import com.qihoo.sdk.report.config.ControlFlag;

import org.json.JSONObject;

/**
 * The SDK's local event store.
 */
public interface ReportStorage {
    void saveReport(Context context, String appKey, String sessionType, String sessionId, JSONObject data, DataUploadLevel level);

    void appendData(Context context, String appKey, String key, JSONObject data, DataUploadLevel level);

    void saveHeader(Context context, String appKey, JSONObject header, long type, DataUploadLevel level);

    boolean isNothingToSend(Context context);

    void mergeReports();

    /**
     * EventFlusher takes an empty array to mean the queue is empty, and posts each non-empty
     * result as one line.
     */
    byte[] readReport(Context context);

    /**
     * EventFlusher calls this after a line has been posted, and stops flushing when it returns
     * false.
     */
    boolean truncateReport();

    void deleteReport();

    void removeFieldsByFlag(Context context, String appKey, ControlFlag flag);

    void removeKey(Context context, String appKey, String key);
}
