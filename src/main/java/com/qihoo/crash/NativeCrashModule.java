/*
 * Collects native crash dumps and uploads them to the server. start checks the auto-collect
 * switch, loads the native library and reflectively initializes the native collector; it then
 * schedules an upload pass right away and again on every connection that becomes available or
 * changes. Each pass runs on the advert uploader's executor under a named file lock. It applies
 * the manual-mode, safe-mode, file-existence and daily-count gates, then gzips the dump up to a
 * size cap and Base64-encodes it. The result goes into a JSON body with a header and an exception
 * entry, and the dump file is deleted only after a successful upload.
 */
package com.qihoo.crash;

import android.content.Context;
import android.util.Base64;

import com.qihoo.sdk.report.BaseTask;
import com.qihoo.crash.upload.UploadClient;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.advert.AdvEventUploader;
import com.qihoo.sdk.report.storage.Bootstrap;
import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.ConnectionMonitor;
import com.qihoo.sdk.report.storage.CountingOutputStream;
import com.qihoo.sdk.report.storage.ExceptionDateStore;
import com.qihoo.sdk.report.storage.FallbackReport;
import com.qihoo.sdk.report.storage.FileLock;
import com.qihoo.sdk.report.storage.GlobalConfig;
import com.qihoo.sdk.report.storage.HeaderManager;
import com.qihoo.sdk.report.storage.ReportUrl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeCrashModule {

    public static void start(final Context context) {
        // When auto-collection is off, this returns before anything is loaded, so no connection
        // listener is registered either.
        if (!QHConfig.isAutoCollectNativeCrash()) {
            CommonUtil.logDebug("NativeModule", "isAutoCollectNativeCrash is false ");
            return;
        }

        try {
            // Each setup stage returns early on failure, so the collector is never initialized
            // without the library, and no upload is scheduled unless initialization succeeded.
            System.loadLibrary("qhsdk-crash");
        } catch (Throwable e) {
            CommonUtil.logError("NativeModule", "load library error.", e);
            return;
        }

        try {
            // Looking the loader up by reflection lets a missing class or method land in the catch
            // below, which logs it and stops setup instead of failing at class load.
            Method initNativeMethod = Class.forName("com.qh.sdk.report.crash.NativeLoader")
                    .getMethod("initNativeCrashCollect", String.class);
            // The argument is the package name followed by "/files"; for a package named a.b the
            // native side receives "a.b/files".
            initNativeMethod.invoke(null, context.getPackageName() + "/files");
        } catch (Throwable e) {
            CommonUtil.logError("NativeModule", "Native 崩溃捕获需要集成相关的jar包,如有问题请联系数据平台部", e);
            return;
        }

        try {
            // One pass runs now and one more on each available or changed connection; passes may
            // overlap, and a pass that cannot take the lock in runTask just returns.
            scheduleUpload(context);
            ConnectionMonitor.register(context, new ConnectionMonitor.ConnectionListener() {
                @Override
                public final void onConnectionAvailable(boolean playing, int newType) {
                    scheduleUpload(context);
                }

                @Override
                public final void onConnectionLost() {
                }

                @Override
                public final void onConnectionChanged(boolean playing, int newType) {
                    scheduleUpload(context);
                }
            });
        } catch (Throwable e) {
            CommonUtil.logError("NativeModule", "load library error.", e);
        }
    }

    private static void scheduleUpload(final Context context) {
        // Only the application context is captured, so the queued task does not keep the caller's
        // context alive.
        final Context appContext = context.getApplicationContext();
        BaseTask uploadTask = new BaseTask(false) {
            @Override
            public final void runTask() {
                FileLock lock = null;
                try {
                    // The lock is unlocked and closed in the outer finally on every path,
                    // including the early return when tryLock fails.
                    lock = FileLock.acquire(appContext, "native_log_upload");
                    if (!lock.tryLock()) {
                        CommonUtil.logDebug("NativeModule", "locked");
                        return;
                    }

                    File nativeCrashFile = new File(appContext.getFilesDir().getPath(), "_ccrash.dmp");
                    boolean shouldUpload;
                    // Gates are checked in order: manual mode, safe mode, missing dump file, then
                    // the daily cap; only the last one reads or writes stored counters.
                    if (QHConfig.isManualMode(appContext)) {
                        CommonUtil.logDebug("NativeModule", "now is manual mode");
                        shouldUpload = false;
                    } else if (QHConfig.isSafeModel(appContext)) {
                        CommonUtil.logDebug("NativeModule", "now is safe mode ");
                        shouldUpload = false;
                    } else if (!nativeCrashFile.exists()) {
                        CommonUtil.logDebug("NativeModule", "native crash file is not exits ");
                        shouldUpload = false;
                    } else {
                        // The daily upload counter is reset on the first check of a new day
                        long todayNativeExceptionCount = 0L;
                        if (ExceptionDateStore.isToday(appContext, ExceptionDateStore.DateKey.TodayNativeExceptionDate.name())) {
                            todayNativeExceptionCount = Bootstrap.getLong(appContext, "TodayNativeException", 0L);
                        } else {
                            Bootstrap.putValue(appContext, "TodayNativeException", Long.valueOf(0));
                            ExceptionDateStore.markToday(appContext, ExceptionDateStore.DateKey.TodayNativeExceptionDate.name());
                        }
                        // Example: with a cap of 3 and a stored count of 3 from today, nothing is
                        // sent; on the first pass of a new day the count restarts at 0, 1 is
                        // stored, and the dump is sent. The count is raised before the upload is
                        // tried, so a failed upload still uses up one of the day's slots.
                        if (todayNativeExceptionCount < GlobalConfig.getMaxNativeExceptionCount(appContext)) {
                            Bootstrap.putValue(appContext, "TodayNativeException", Long.valueOf(todayNativeExceptionCount + 1));
                            shouldUpload = true;
                        } else {
                            shouldUpload = false;
                        }
                    }

                    if (shouldUpload) {
                        boolean complete = true;
                        ByteArrayOutputStream byteStream = null;
                        FileInputStream fileInput = null;
                        GZIPOutputStream gzipStream = null;
                        CountingOutputStream sizeLimitedWriter = null;
                        try {
                            byteStream = new ByteArrayOutputStream();
                            gzipStream = new GZIPOutputStream(byteStream);
                            // The counting writer sits in front of the gzip stream with the
                            // configured byte cap; the loop below treats a false return from its
                            // write as hitting that cap.
                            sizeLimitedWriter = new CountingOutputStream(gzipStream, GlobalConfig.getMaxNativeCrashFileSize(appContext));
                            fileInput = new FileInputStream(nativeCrashFile);

                            // Copying stops early once the writer's size limit is exceeded
                            byte[] buffer = new byte[2048];
                            int bytesRead;
                            // A read returning 0 or -1 ends the loop; an incomplete copy still
                            // gets uploaded, with complete set to false.
                            while ((bytesRead = fileInput.read(buffer)) > 0) {
                                if (!sizeLimitedWriter.write(buffer, 0, bytesRead)) {
                                    complete = false;
                                    break;
                                }
                            }

                            byteStream.flush();

                            // The gzip stream is closed before toByteArray, so its trailer is
                            // already in the buffer; closing a ByteArrayOutputStream has no
                            // effect, so closing it first loses nothing. The finally block closes
                            // all four streams again.
                            CommonUtil.closeQuietly(byteStream);
                            CommonUtil.closeQuietly(fileInput);
                            CommonUtil.closeQuietly(sizeLimitedWriter);
                            CommonUtil.closeQuietly(gzipStream);
                            byte[] contents = byteStream.toByteArray();

                            if (contents == null) {
                                CommonUtil.logWarn("NativeModule", "native file data is null", null);
                            } else {
                                // The compressed bytes are Base64-encoded without line breaks and
                                // carried as a string inside the JSON entry.
                                String encodedData = CommonUtil.bytesToUtf8String(Base64.encode(contents, Base64.NO_WRAP));
                                String activityName = CommonUtil.getTopActivityName(appContext);
                                long now = System.currentTimeMillis();
                                String sessionId = ReportUrl.getSessionId(appContext);

                                JSONArray crashEntries = new JSONArray();
                                // One entry with level "fatal", the top activity name, the current
                                // time, the app version and the complete flag, which is false when
                                // the copy was cut off at the size cap.
                                crashEntries.put(FallbackReport.build(encodedData, "fatal", activityName, now, GlobalConfig.getAppVersion(), complete));
                                JSONObject exceptionWrapper = new JSONObject();
                                // The body has the shape {"header": ..., "exception": {sessionId:
                                // [entry]}}, keyed by the current session id.
                                exceptionWrapper.put(sessionId, crashEntries);

                                JSONObject content = new JSONObject();
                                content.put("header", HeaderManager.getHeader(appContext, CommonUtil.loadAppKey(appContext)));
                                content.put("exception", exceptionWrapper);

                                // The dump is deleted only on success; after a failure it stays
                                // for the next pass, which spends another daily slot.
                                if (UploadClient.upload(appContext, content)) {
                                    CommonUtil.logDebug("NativeModule", "upload native log success ,delete native crash file");
                                    nativeCrashFile.delete();
                                }
                            }
                        } catch (IOException ioe) {
                            CommonUtil.logError("NativeModule", "uploadToServer", ioe);
                            // The IOException is wrapped and rethrown, so it is logged once more
                            // by the outer catch after the finally block has closed the streams.
                            throw new Exception(ioe);
                        } finally {
                            CommonUtil.closeQuietly(byteStream);
                            CommonUtil.closeQuietly(fileInput);
                            CommonUtil.closeQuietly(sizeLimitedWriter);
                            CommonUtil.closeQuietly(gzipStream);
                        }
                    }
                } catch (Throwable t) {
                    // Any failure ends the pass after it is logged; nothing is retried here, and
                    // the next connectivity event schedules a new pass.
                    CommonUtil.logError("NativeModule", "init error.", t);
                } finally {
                    try {
                        if (lock != null) {
                            // Errors from unlock or close are swallowed, so they cannot escape the
                            // task.
                            lock.unlock();
                            lock.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        };
        // The task is queued and start returns at once; all file and network work happens on the
        // executor's thread.
        AdvEventUploader.getExecutor(appContext).execute(uploadTask);
    }
}
