/*
 * Sends an app-start survival ping, a JSON body made of the common header and type 1. start does
 * its work only on the first call: it sends with the current network type, then sends again on
 * each available or changed connection. sendFeedback skips sending in manual or safe mode and
 * always sends in debug mode. Otherwise it limits sends with a per-day mark and a background
 * interval. upload runs on a lazily created shared executor under a named file lock, records the
 * send date and time on success, and caches the header at most once per day on failure.
 */
package com.qihoo.crash.upload;

import android.content.Context;

import com.qihoo.sdk.report.BaseTask;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.persist.DataCache;
import com.qihoo.sdk.report.storage.Bootstrap;
import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.ConnectionMonitor;
import com.qihoo.sdk.report.storage.ExceptionDateStore;
import com.qihoo.sdk.report.storage.FileLock;
import com.qihoo.sdk.report.storage.GlobalConfig;
import com.qihoo.sdk.report.storage.HeaderManager;
import com.qihoo.sdk.report.watcher.WatcherHandlerManager;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class AppStartManager {
    /**
     * Read and set only inside the synchronized start, so the connection listener is registered
     * once.
     */
    private static boolean started = false;

    /**
     * Created on the first upload with double-checked locking; volatile makes the fully built
     * executor visible to other threads.
     */
    private static volatile ExecutorService executor = null;

    public static synchronized void start(final Context context) {
        if (started) {
            return;
        }
        started = true;
        int networkType = CommonUtil.getNetworkType(context);
        sendFeedback(context,networkType);
        ConnectionMonitor.register(context,
                new ConnectionMonitor.ConnectionListener() {
                    @Override
                    public final void onConnectionAvailable(boolean playing, int newType) {
                        sendFeedback(context,newType);
                    }

                    @Override
                    public final void onConnectionLost() {
                    }

                    @Override
                    public final void onConnectionChanged(boolean playing, int newType) {
                        sendFeedback(context,newType);
                    }
                });
    }

    /**
     * Every exception is logged and swallowed, so a failed check never reaches the connection
     * listener.
     */
    private static void sendFeedback(final Context context, int networkType){
        CommonUtil.logDebug("survivalFeedback","当前网络名称："+networkType);

        try{
            if (QHConfig.isManualMode(context)) {
                return;
            }

            if (QHConfig.isSafeModel(context)) {
                return;
            }

            if(QHConfig.isDebugMode(context)){
                CommonUtil.logDebug("survivalFeedback","当前开启了调试模式");
                upload(context);
                return;
            }

            // For network type -101 only the daily mark counts, so at most one send goes out per
            // day.
            if (networkType == -101) {
                if (!wasSentToday(context)) {
                    upload(context);
                }
                return;
            }

            // Otherwise a send is skipped only when the interval has not elapsed and a send
            // already happened today. Example: after a successful send this morning, a later event
            // inside the interval is skipped, but once the interval passes, or on a new day, the
            // ping goes out.
            if (!isSendIntervalElapsed(context) && wasSentToday(context)) {
                return;
            }

            upload(context);
        }catch (Throwable e){
            CommonUtil.logError("AppStartManager", "", e);
        }
    }

    private static boolean wasSentToday(Context context) {
        return ExceptionDateStore.isToday(context, ExceptionDateStore.ExceptionKey.SurvivalSendDate.name());
    }

    private static boolean isSendIntervalElapsed(Context context) {
        return ExceptionDateStore.isExpired(context, ExceptionDateStore.ExceptionKey.SurvivalSendTime.name(), GlobalConfig.getBgInterval(context));
    }

    private static void upload(final Context context) {
        CommonUtil.logDebug("AppStartManager", "upload()");
        final Context appContext = context.getApplicationContext();

        // Config is initialized on the calling thread before the task is queued.
        GlobalConfig.init(appContext);

        CommonUtil.logDebug("AppStartManager","后台活跃上传服务已启动");
        BaseTask task = new BaseTask(true) {
            @Override
            public final void runTask() {
                FileLock processLock = null;
                try {
                    // Storage, config, cache and upload client are set up inside the task; the
                    // isInitialized checks keep repeated passes from initializing twice.
                    Bootstrap.start(appContext);
                    GlobalConfig.loadConfig(appContext);
                    if (!DataCache.isInitialized()) {
                        DataCache.init(appContext);
                    }
                    if (!UploadClient.isInitialized()) {
                        UploadClient.init(appContext);
                    }

                    // A pass that cannot take the "app_start" lock returns without sending; the
                    // finally block still unlocks and closes it.
                    processLock = FileLock.acquire(appContext, "app_start");

                    if (!processLock.tryLock()) {
                        CommonUtil.logDebug("AppStartManager", "locked");
                        return;
                    }

                    JSONObject content = new JSONObject();
                    JSONObject header = HeaderManager.getHeader(appContext, CommonUtil.loadAppKey(appContext));
                    content.put("header", header);
                    content.put("type", 1);
                    CommonUtil.logDebug("AppStartManager", content.toString());
                    boolean success = UploadClient.upload(appContext, content);
                    if (!success) {
                        CommonUtil.logDebug("AppStartManager", "发送失败，加入本地缓存");
                        // The unsent header is cached with level L5 at most once per day, tracked
                        // by the save-date mark.
                        if (!ExceptionDateStore.isToday(appContext, ExceptionDateStore.ExceptionKey.SurvivalSaveDate.name())) {
                            DataCache.save(appContext, header, 1L, QHStatAgent.DataUploadLevel.L5);
                            ExceptionDateStore.markToday(appContext, ExceptionDateStore.ExceptionKey.SurvivalSaveDate.name());
                        }
                    } else {
                        // Success records today's date and the current time, which wasSentToday
                        // and isSendIntervalElapsed read on later events.
                        ExceptionDateStore.markToday(appContext, ExceptionDateStore.ExceptionKey.SurvivalSendDate.name());
                        ExceptionDateStore.updateTime(appContext, ExceptionDateStore.ExceptionKey.SurvivalSendTime.name());
                    }
                } catch (Throwable e) {
                    // The error is also reported through QHStatAgent only when isFlagSet finds
                    // flag 2 in the feedback setting.
                    if (CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 2)) {
                        QHStatAgent.onError(appContext, CommonUtil.getStackTraceText(e), "dcsdk");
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
                    WatcherHandlerManager.getInstance(appContext);
                    executor = WatcherHandlerManager.wrapExecutor(CommonUtil.createExecutor());
                }
            }
        }

        executor.execute(task);
    }
}
