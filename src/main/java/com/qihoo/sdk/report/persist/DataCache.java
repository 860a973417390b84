package com.qihoo.sdk.report.persist;

import android.content.Context;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent.DataUploadLevel;
import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.GlobalConfig;

import org.json.JSONObject;

/**
 * The cache in front of the event store: records are written to ReportStore at once, and upload() moves
 * what was written into the store's send queue (EventFlusher sends it).
 */
public final class DataCache {
    public static DataCache instance;

    private final Context context;

    private DataCache(Context context) {
        this.context = context;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static synchronized void init(Context context) {
        if (instance != null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        GlobalConfig.init(appContext);
        ReportStore.init(appContext);
        instance = new DataCache(appContext);
    }

    /** Keeps a header record (type 1: survival, 3: ...) to be sent with the next upload. */
    public static void save(Context context, JSONObject header, long type, DataUploadLevel level) {
        init(context);
        ReportStore.getInstance().saveHeader(context, CommonUtil.loadAppKey(context), header, type, level);
    }

    /** Keeps a crash record under the session it happened in: {"exception":{session:[record]}}. */
    public static void save(Context context, String sessionId, JSONObject report) {
        init(context);
        ReportStore.getInstance().saveReport(context, CommonUtil.loadAppKey(context), "exception", sessionId, report, DataUploadLevel.L5);
    }

    /** No data leaves the device in safe mode. */
    public static boolean isReportDisabled(Context context) {
        return QHConfig.isSafeModel(context);
    }

    public void upload() {
        CommonUtil.logDebug("DataCache", "merge " + context.getPackageName());
        ReportStore.getInstance().mergeReports();
    }
}
