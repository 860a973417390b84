/*
 * Sends a one-off app-start record to the reporting server when the network state allows it, and
 * at most once per day unless a configured interval has passed. The first call to start checks the
 * current network and then listens for connectivity changes, and every event goes through the same
 * checks in onNetworkChanged. When a send is due, upload queues a background task on a shared
 * executor. That task initialises storage and the flusher, takes a file lock, and posts a header
 * with type 1. On success it records the send date and time that the checks read next time; on
 * failure it caches the header instead.
 */
package com.qihoo.sdk.report.upload;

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
     * Set under the class lock in start, so the connectivity listener is registered once per
     * process.
     */
    private static boolean sInit = false;

    /**
     * Volatile so that the double-checked creation in upload publishes a fully built executor to
     * other threads.
     */
    private static volatile ExecutorService sEs;

    public synchronized static void start(final Context c) {

        if (sInit) {
            return;
        }

        sInit = true;

        // Runs the checks once right away, so a send does not wait for the listener to report a
        // change.
        onNetworkChanged(c, CommonUtil.getNetworkType(c));

        ConnectionMonitor.registerListener(c, new ConnectionMonitor.ConnectionListener() {
            @Override
            public final void onConnectionChanged(boolean available, int type) {
                onNetworkChanged(c, type);
            }

            @Override
            public final void onConnectionAvailable(boolean available, int type) {
                onNetworkChanged(c, type);
            }

            @Override
            public final void onConnectionLost() {

            }
        });

    }

    /**
     * Manual mode and safe mode block sending, and debug mode sends on every event. Otherwise the
     * date and time records decide.
     */
    private static void onNetworkChanged(Context c, int networkType) {

        CommonUtil.logDebug("survivalFeedback","当前网络名称："+networkType);

        try {
            if (QHConfig.isManualMode(c)) {
                return;
            }

            if (QHConfig.isSafeModel(c)) {
                return;
            }

            if (QHConfig.isDebugMode(c)) {
                CommonUtil.logDebug("survivalFeedback","当前开启了调试模式");
                upload(c);
                return;
            }

            // For network type -101 only the sent-today record counts, and the interval is
            // ignored.
            if (networkType == -101) {
                if (!isSentToday(c)) {
                    upload(c);
                }
            } else {
                // 当天还没发过或者距上次发送已超过间隔时，需要发送数据
                if (!(isSendTimeExpired(c)
                    || !isSentToday(c))) {
                    // Skips only when a send is recorded today and the interval has not expired.
                    // If either of those is false, the code falls through to upload.
                    return;
                }
                    upload(c);
            }
        } catch (Throwable e) {
            // Any failure in the checks is logged and swallowed, so a listener callback never
            // throws.
            CommonUtil.logError("AppStartManager", "", e);
        }

    }

    private static boolean isSentToday(Context c) {
        return ExceptionDateStore.hasRecord(c, ExceptionDateStore.ExceptionKey.SurvivalSendDate.name());
    }

    private static boolean isSendTimeExpired(Context c) {
        return ExceptionDateStore.isExpired(c, ExceptionDateStore.ExceptionKey.SurvivalSendTime.name(),
                GlobalConfig.getBgInterval(c));
    }

    private static void upload(final Context c) {
        CommonUtil.logDebug("AppStartManager", "upload()");
        // The task runs later on the executor, so it holds the application context rather than the
        // caller's Context.
        final Context appContext = c.getApplicationContext();
        GlobalConfig.init(appContext);
        CommonUtil.logDebug("AppStartManager", "后台活跃上传服务已启动");
        BaseTask receiverTask = new BaseTask(true) {
            @Override
            public final void run() {
                FileLock fl = null;
                try {
                    Bootstrap.start(appContext);
                    GlobalConfig.loadConfig(appContext);
                    if (!DataCache.isInitialized()) {
                        DataCache.init(appContext);
                    }
                    if (!EventFlusher.isStarted()) {
                        EventFlusher.start(appContext);
                    }
                    // The lock named "app_start" keeps overlapping tasks from sending twice. If
                    // the lock is not obtained, the task returns, but the finally block still
                    // releases and closes it.
                    fl = FileLock.acquire(appContext, "app_start");
                    if (!fl.isLocked()) {
                        CommonUtil.logDebug("AppStartManager", "locked");
                        return;
                    }
                    JSONObject header = HeaderManager.getHeader(appContext,  CommonUtil.loadAppKey(appContext));
                    JSONObject data = new JSONObject();
                    data.put("header", header);
                    data.put("type", 1);
                    CommonUtil.logDebug("AppStartManager", data.toString());
                    if (!EventFlusher.send(appContext, data)) {
                        CommonUtil.logDebug("AppStartManager", "发送失败，加入本地缓存");
                        // A failed send caches the header only while no SurvivalSaveDate record
                        // exists. Repeated failures therefore add one cached copy rather than one
                        // per attempt.
                        if (!ExceptionDateStore.hasRecord(appContext, ExceptionDateStore.ExceptionKey.SurvivalSaveDate.name())) {
                            DataCache.save(appContext, header, 1L, QHStatAgent.DataUploadLevel.L5);
                            ExceptionDateStore.saveDate(appContext, ExceptionDateStore.ExceptionKey.SurvivalSaveDate.name());
                        }
                    } else {
                        // These two records are what isSentToday and isSendTimeExpired read, so
                        // later events skip until the day changes or the interval ends.
                        ExceptionDateStore.saveDate(appContext, ExceptionDateStore.ExceptionKey.SurvivalSendDate.name());
                        ExceptionDateStore.updateTime(appContext,ExceptionDateStore.ExceptionKey.SurvivalSendTime.name());
                    }
                } catch (Throwable e) {
                    // The error is forwarded through QHStatAgent.onError only when bit 2 is set in
                    // the feedback config.
                    if (CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 2)) {
                        QHStatAgent.onError(appContext, CommonUtil.getStackTraceText(e), "dcsdk");
                    }
                    CommonUtil.logError("AppStartManager", "", e);
                } finally {
                    // Errors while releasing the lock are ignored so that they cannot escape the
                    // task.
                    try {
                        if (fl != null) {
                            fl.release();
                            fl.close();
                        }
                    } catch (Exception e3) {
                    }
                }
            }
        };
        if (sEs == null) {
            synchronized (AppStartManager.class) {
                if (sEs == null) {
                    // 创建线程池前初始化 watch，并将线程池包装
                    WatcherHandlerManager.getInstance(appContext);
                    sEs = WatcherHandlerManager.wrapExecutor(CommonUtil.createExecutor());
                }
            }
        }
        // The task runs asynchronously, so onNetworkChanged returns without waiting for the
        // network.
        sEs.execute(receiverTask);
    }

}
