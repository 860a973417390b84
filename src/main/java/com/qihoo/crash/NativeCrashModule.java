package com.qihoo.crash;

import android.content.Context;
import android.util.Base64;

import com.qihoo.crash.task.TaskExecutor;
import com.qihoo.crash.upload.UploadClient;
import com.qihoo.mysdk.report.storage.CommonUtil;
import com.qihoo.mysdk.report.storage.DateFlags;
import com.qihoo.mysdk.report.storage.ExceptionRecord;
import com.qihoo.mysdk.report.storage.IdCache;
import com.qihoo.mysdk.report.storage.NetworkMonitor;
import com.qihoo.mysdk.report.storage.PrefsStore;
import com.qihoo.mysdk.report.storage.ProcessLock;
import com.qihoo.mysdk.report.storage.ReportSender;
import com.qihoo.mysdk.report.storage.SessionIds;
import com.qihoo.mysdk.report.storage.SizeLimitedWriter;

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
        if (!CrashConfig.isAutoCollectNativeCrash()) {
            CommonUtil.logDebug("NativeModule", "isAutoCollectNativeCrash is false ");
            return;
        }

        try {
            System.loadLibrary("qhsdk-crash");
        } catch (Throwable e) {
            CommonUtil.logError("NativeModule", "load library error.", e);
            return;
        }

        try {
            Method initNativeMethod = Class.forName("com.qh.sdk.report.crash.NativeLoader")
                    .getMethod("initNativeCrashCollect", String.class);
            initNativeMethod.invoke(null, context.getPackageName() + "/files");
        } catch (Throwable e) {
            CommonUtil.logError("NativeModule", "Native 崩溃捕获需要集成相关的jar包,如有问题请联系数据平台部", e);
            return;
        }

        try {
            scheduleUpload(context);
            NetworkMonitor.register(context, new NetworkMonitor.NetworkListener() {
                @Override
                public final void onNetworkAvailable(boolean playing, int newType) {
                    scheduleUpload(context);
                }

                @Override
                public final void onNetworkLost() {
                }

                @Override
                public final void onNetworkChanged(boolean playing, int newType) {
                    scheduleUpload(context);
                }
            });
        } catch (Throwable e) {
            CommonUtil.logError("NativeModule", "load library error.", e);
        }
    }

    private static void scheduleUpload(final Context context) {
        final Context appContext = context.getApplicationContext();
        BackgroundTask uploadTask = new BackgroundTask(false) {
            @Override
            public final void runTask() {
                ProcessLock lock = null;
                try {
                    lock = ProcessLock.acquire(appContext, "native_log_upload");
                    if (!lock.tryLock()) {
                        CommonUtil.logDebug("NativeModule", "locked");
                        return;
                    }

                    File nativeCrashFile = new File(appContext.getFilesDir().getPath(), "_ccrash.dmp");
                    boolean shouldUpload;
                    if (CrashConfig.isManualMode(appContext)) {
                        CommonUtil.logDebug("NativeModule", "now is manual mode");
                        shouldUpload = false;
                    } else if (CrashConfig.isSafeMode(appContext)) {
                        CommonUtil.logDebug("NativeModule", "now is safe mode ");
                        shouldUpload = false;
                    } else if (!nativeCrashFile.exists()) {
                        CommonUtil.logDebug("NativeModule", "native crash file is not exits ");
                        shouldUpload = false;
                    } else {
                        // The daily upload counter is reset on the first check of a new day
                        long todayNativeExceptionCount = 0L;
                        if (DateFlags.isSetToday(appContext, DateFlags.DateKey.TodayNativeExceptionDate.name())) {
                            todayNativeExceptionCount = PrefsStore.getLong(appContext, "TodayNativeException", 0L);
                        } else {
                            PrefsStore.putValue(appContext, "TodayNativeException", Long.valueOf(0));
                            DateFlags.markToday(appContext, DateFlags.DateKey.TodayNativeExceptionDate.name());
                        }
                        if (todayNativeExceptionCount < IdCache.getDailyLimit(appContext)) {
                            PrefsStore.putValue(appContext, "TodayNativeException", Long.valueOf(todayNativeExceptionCount + 1));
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
                        SizeLimitedWriter sizeLimitedWriter = null;
                        try {
                            byteStream = new ByteArrayOutputStream();
                            gzipStream = new GZIPOutputStream(byteStream);
                            sizeLimitedWriter = new SizeLimitedWriter(gzipStream, IdCache.getCrashSizeLimit(appContext));
                            fileInput = new FileInputStream(nativeCrashFile);

                            // Copying stops early once the writer's size limit is exceeded
                            byte[] buffer = new byte[2048];
                            int bytesRead;
                            while ((bytesRead = fileInput.read(buffer)) > 0) {
                                if (!sizeLimitedWriter.write(buffer, 0, bytesRead)) {
                                    complete = false;
                                    break;
                                }
                            }

                            byteStream.flush();
                            byte[] contents = byteStream.toByteArray();

                            CommonUtil.closeQuietly(byteStream);
                            CommonUtil.closeQuietly(fileInput);
                            CommonUtil.closeQuietly(sizeLimitedWriter);
                            CommonUtil.closeQuietly(gzipStream);

                            if (contents == null) {
                                CommonUtil.logThrowable("NativeModule", "native file data is null", null);
                            } else {
                                String encodedData = CommonUtil.bytesToUtf8String(Base64.encode(contents, 2));
                                String activityName = CommonUtil.getTopActivityName(appContext);
                                long now = System.currentTimeMillis();
                                String sessionId = SessionIds.getSessionId(appContext);

                                JSONArray crashEntries = new JSONArray();
                                crashEntries.put(ExceptionRecord.build(encodedData, "fatal", activityName, now, IdCache.getSdkVersion(), complete));
                                JSONObject exceptionWrapper = new JSONObject();
                                exceptionWrapper.put(sessionId, crashEntries);

                                JSONObject content = new JSONObject();
                                content.put("header", ReportSender.buildHeader(appContext, CommonUtil.getAppKey(appContext)));
                                content.put("exception", exceptionWrapper);

                                if (UploadClient.upload(appContext, content)) {
                                    CommonUtil.logDebug("NativeModule", "upload native log success ,delete native crash file");
                                    nativeCrashFile.delete();
                                }
                            }
                        } catch (IOException ioe) {
                            CommonUtil.logError("NativeModule", "uploadToServer", ioe);
                            throw new Exception(ioe);
                        } finally {
                            CommonUtil.closeQuietly(byteStream);
                            CommonUtil.closeQuietly(fileInput);
                            CommonUtil.closeQuietly(sizeLimitedWriter);
                            CommonUtil.closeQuietly(gzipStream);
                        }
                    }
                } catch (Throwable t) {
                    CommonUtil.logError("NativeModule", "init error.", t);
                } finally {
                    try {
                        if (lock != null) {
                            lock.unlock();
                            lock.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        };
        TaskExecutor.get(appContext).execute(uploadTask);
    }
}
