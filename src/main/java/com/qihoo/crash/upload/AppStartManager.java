package com.qihoo.crash.upload;

import android.content.Context;

import com.qihoo.cache.json.SessionManager;
import com.qihoo.crash.BackgroundTask;
import com.qihoo.crash.CrashConfig;
import com.qihoo.crash.ErrorReporter;
import com.qihoo.crash.concurrent.ExecutorFactory;
import com.qihoo.mysdk.report.storage.CommonUtil;
import com.qihoo.mysdk.report.storage.DateFlags;
import com.qihoo.mysdk.report.storage.IdCache;
import com.qihoo.mysdk.report.storage.NetworkMonitor;
import com.qihoo.mysdk.report.storage.PrefsStore;
import com.qihoo.mysdk.report.storage.ProcessLock;
import com.qihoo.mysdk.report.storage.ReportSender;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class AppStartManager {
    private static boolean started = false;

    private static volatile ExecutorService executor = null;

    public static synchronized void start(final Context context) {
        if (started) {
            return;
        }
        started = true;
        int networkType = CommonUtil.getNetworkType2(context);
        sendFeedback(context,networkType);
        NetworkMonitor.register(context,
                new NetworkMonitor.NetworkListener() {
                    @Override
                    public final void onNetworkAvailable(boolean playing, int newType) {
                        sendFeedback(context,newType);
                    }

                    @Override
                    public final void onNetworkLost() {
                    }

                    @Override
                    public final void onNetworkChanged(boolean playing, int newType) {
                        sendFeedback(context,newType);
                    }
                });
    }

    private static void sendFeedback(final Context context, int networkType){
        CommonUtil.logDebug("survivalFeedback","当前网络名称："+networkType);

        try{
            if (CrashConfig.isManualMode(context)) {
                return;
            }

            if (CrashConfig.isSafeMode(context)) {
                return;
            }

            if(CrashConfig.isDebugMode(context)){
                CommonUtil.logDebug("survivalFeedback","当前开启了调试模式");
                upload2(context);
                return;
            }

            if (networkType == -101) {
                if (!wasSentToday(context)) {
                    upload2(context);
                }
                return;
            }

            if (!isSendIntervalElapsed(context) && wasSentToday(context)) {
                return;
            }

            upload2(context);
        }catch (Throwable e){
            CommonUtil.logError("AppStartManager", "", e);
        }
    }

    private static boolean wasSentToday(Context context) {
        return DateFlags.isSetToday(context, DateFlags.DateKey.SurvivalSendDate.name());
    }

    private static boolean isSendIntervalElapsed(Context context) {
        return DateFlags.isIntervalElapsed(context, DateFlags.DateKey.SurvivalSendTime.name(), IdCache.getSendInterval(context));
    }

    private static void upload2(final Context context) {
        CommonUtil.logDebug("AppStartManager", "upload()");
        final Context appContext = context.getApplicationContext();

        IdCache.load(appContext);

        CommonUtil.logDebug("AppStartManager","后台活跃上传服务已启动");
        BackgroundTask task = new BackgroundTask(true) {
            @Override
            public final void runTask() {
                ProcessLock processLock = null;
                try {
                    PrefsStore.init(appContext);
                    IdCache.refresh(appContext);
                    if (!SessionManager.isInitialized()) {
                        SessionManager.init(appContext);
                    }
                    if (!UploadClient.isInitialized()) {
                        UploadClient.init(appContext);
                    }

                    processLock = ProcessLock.acquire(appContext, "app_start");

                    if (!processLock.tryLock()) {
                        CommonUtil.logDebug("AppStartManager", "locked");
                        return;
                    }

                    JSONObject content = new JSONObject();
                    JSONObject header = ReportSender.buildHeader(appContext, CommonUtil.getAppKey(appContext));
                    content.put("header", header);
                    content.put("type", 1);
                    CommonUtil.logDebug("AppStartManager", content.toString());
                    boolean success = UploadClient.upload(appContext, content);
                    if (!success) {
                        CommonUtil.logDebug("AppStartManager", "发送失败，加入本地缓存");
                        if (!DateFlags.isSetToday(appContext, DateFlags.DateKey.SurvivalSaveDate.name())) {
                            SessionManager.cache(appContext, header, 1L, ErrorReporter.ErrorLevel.L5);
                            DateFlags.markToday(appContext, DateFlags.DateKey.SurvivalSaveDate.name());
                        }
                    } else {
                        DateFlags.markToday(appContext, DateFlags.DateKey.SurvivalSendDate.name());
                        DateFlags.recordTime(appContext, DateFlags.DateKey.SurvivalSendTime.name());
                    }
                } catch (Throwable e) {
                    if (CommonUtil.isFlagSet(IdCache.getFlags(), 2)) {
                        ErrorReporter.report(appContext, CommonUtil.getStackTraceString(e), "dcsdk");
                    }
                    CommonUtil.logError("AppStartManager", "", e);
                } finally {
                    try {
                        if (processLock != null) {
                            processLock.unlock();
                            processLock.close();
                        }
                    } catch (Exception ignored) {
                    }
                }

            }
        };

        if (executor == null) {
            synchronized (AppStartManager.class) {
                if (executor == null) {
                    ExecutorFactory.init(appContext);
                    executor = ExecutorFactory.create(CommonUtil.createThreadPool());
                }
            }
        }

        executor.execute(task);
    }
}
