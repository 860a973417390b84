/*
 * Posts report bodies through the shared HttpPoster. start keeps the application context and
 * creates the poster; send calls it itself, and flush does nothing until it has run. flush posts
 * the store's queue one line at a time, records LastSendDate and truncates the line. It stops at
 * the first failed post or failed truncate, so unsent lines stay queued for the next flush.
 */
package com.qihoo.sdk.report.upload;

import android.content.Context;

import com.qihoo.sdk.report.persist.ReportStorage;
import com.qihoo.sdk.report.persist.ReportStore;
import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.ExceptionDateStore;

import org.json.JSONObject;

/**
 * Sends reports through HttpPoster as "p=appkey&content=gzip+Base64 JSON": a record at once (send), or
 * the store's send queue line by line, each line dropped once the server took it (flush).
 */
public final class EventFlusher {
    public static volatile boolean useUpdateUrl = false;

    private static Context context;

    public static boolean isStarted() {
        return context != null;
    }

    public static synchronized void start(Context c) {
        context = c.getApplicationContext();
        if (HttpPoster.instance == null) {
            HttpPoster.instance = new HttpPoster();
        }
    }

    private static boolean post(Context c, String content) {
        try {
            PostResult result = HttpPoster.instance.post(c, "p=" + CommonUtil.loadAppKey(c) + "&content=" + content);
            return result.success;
        } catch (Throwable t) {
            CommonUtil.logError("EventFlusher", "post", t);
            return false;
        }
    }

    public static boolean send(Context c, JSONObject data) {
        start(c);
        // The JSON is compressed by CommonUtil.compressString before posting. A false return means
        // the post failed or threw.
        return post(c, CommonUtil.compressString(data.toString()));
    }

    public static synchronized void flush() {
        if (context == null) {
            return;
        }
        ReportStorage store = ReportStore.getInstance();
        byte[] line;
        // Queued lines are posted as their UTF-8 text, with no further compression, unlike send.
        while ((line = store.readReport(context)).length > 0) {
            if (!post(context, CommonUtil.bytesToUtf8String(line))) {
                return;
            }
            // LastSendDate is marked after each accepted line, before that line is truncated from
            // the queue.
            ExceptionDateStore.saveDate(context, ExceptionDateStore.ExceptionKey.LastSendDate.name());
            if (!store.truncateReport()) {
                return;
            }
        }
    }
}
