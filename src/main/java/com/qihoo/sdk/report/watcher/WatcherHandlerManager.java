/*
 * Reports tasks that run too long on executors the SDK wraps. The singleton constructor builds one
 * shared TickMonitor, attaches a single listener, picks a trigger by debug mode and starts it.
 * wrapExecutor and wrapScheduledExecutor pass each executor, together with that monitor, to
 * ExecutorWrapper, so getInstance must run before them for wrapped tasks to be watched. When a
 * TickEvent's tickTime passes the threshold and its target name has not yet been reported, the
 * listener posts a compressed JSON report on a one-thread background executor. A target becomes
 * reportable again once it stops or is reset.
 */
package com.qihoo.sdk.report.watcher;

import android.content.Context;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.GlobalConfig;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 功 能：侦听器处理适配
 */

public class WatcherHandlerManager {

    /**
     * Threshold in milliseconds; an event is reported only when its tickTime is strictly greater
     * than this. It is also sent in each report as maxTime.
     */
    private static long maxTickTime = 30 * 1000;

    /**
     * When the time-tick trigger is disabled this returns early, leaving tickMonitor and
     * tickListener null. The wrap methods check the same flag and return executors unchanged in
     * that case.
     */
    private WatcherHandlerManager(Context context) {
        if (QHConfig.isDisableTimeTickTrigger()) {
            CommonUtil.logWarn("WatcherHandlerManager",
                               "time tick monitor is disable", null);
            return;
        }
        tickMonitor = new TickMonitor();
        tickListener = new WatcherHandlerImpl();

        //调试模式5000ms, 默认30000ms
        if (QHConfig.isDebugMode(context)) {
            // The threshold is static, so debug mode lowers it for every later shouldProcess check
            // and report.
            maxTickTime = 5 * 1000;
            tickMonitor.trigger = tickMonitor.new DebugTrigger();
        } else {
            // Outside debug mode the trigger is built from the caller's context, not the cached
            // application context.
            tickMonitor.trigger = tickMonitor.new ContextTrigger(context);
        }

        // The listener is added before start, so events from the first trigger firing already
        // reach it.
        tickMonitor.listeners.add(tickListener);
        tickMonitor.trigger.start();
    }

    private static volatile WatcherHandlerManager instance;

    private static volatile Context appContext;


    /**
     * The application context is cached from the first caller and never replaced. Double-checked
     * locking on the volatile instance means the constructor runs once, even if several threads
     * call at the same time.
     */
    public static WatcherHandlerManager getInstance(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        if (instance == null) {
            synchronized (WatcherHandlerManager.class) {
                if (instance == null) {
                    instance = new WatcherHandlerManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * At most one worker thread with an unbounded queue, so reports upload one at a time in
     * submission order and are queued rather than rejected.
     */
    private static ExecutorService tickExecutor = new ThreadPoolExecutor(
        0,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>());

    private static volatile TickMonitor tickMonitor;
    private static TickMonitor.TickListener tickListener;

    /**
     * The service is returned unwrapped when monitoring is disabled, so callers can always use the
     * result.
     */
    public static ExecutorService wrapExecutor(ExecutorService service) {
        if (QHConfig.isDisableTimeTickTrigger()) {
            CommonUtil.logWarn("WatcherHandlerManager",
                               "time tick monitor is disable", null);
            return service;
        }
        return ExecutorWrapper.wrapExecutor(service, tickMonitor);
    }

    public static ScheduledExecutorService wrapScheduledExecutor(
        ScheduledExecutorService service) {
        if (QHConfig.isDisableTimeTickTrigger()) {
            CommonUtil.logWarn("WatcherHandlerManager",
                               "time tick monitor is disable", null);
            return service;
        }
        return ExecutorWrapper.wrapScheduledExecutor(service, tickMonitor);
    }

    static final class WatcherHandlerImpl implements TickMonitor.TickListener {

        /**
         * Target names already reported, which stops repeat reports for the same name until
         * onTargetStopping or onTargetReset removes it.
         */
        private final Set activeNames = new HashSet();

        @Override
        public final boolean shouldProcess(TickEvent tickEvent) {
            // Example: with the 30000 ms default, tickTime 31000 for a name not in activeNames
            // gives true. A tickTime of exactly 30000 gives false. In debug mode, 6000 already
            // passes.
            return tickEvent.tickTime > maxTickTime
                   && !activeNames.contains(tickEvent.getTarget()
                                            .name);
        }

        @Override
        public final void process(final TickEvent event) {
            CommonUtil.logDebug("WatcherHandlerImpl", "process: " + event);
            // The name is recorded before the manual, safe-mode and network checks, so a skipped
            // report still suppresses later reports for that name until it stops or resets.
            activeNames.add(event.getTarget()
                                .name);

            //手动上报模式，不进行上报数据
            if (QHConfig.isManualMode(appContext)) {
                return;
            }

            if (QHConfig.isSafeModel(appContext)) {
                return;
            }

            if (!CommonUtil.checkNetworkAvailable(appContext)) {
                return;
            }

            try {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The report holds the event timings, the target's text, optional
                            // stacks, app identity, debug flag and threshold.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("enqueueTime", event.enqueueTime);
                            jsonObject.put("tickTime", event.tickTime);
                            jsonObject.put("startTime", event.startTime);
                            jsonObject.put("info", event.getTarget().toString());
                            StackTraceElement[] callerStack = event.callerStack;
                            // Each stack is sent as one string with one frame per line; an empty
                            // or null stack leaves the key out.
                            if (callerStack != null && callerStack.length > 0) {
                                StringBuilder builder = new StringBuilder();
                                for (StackTraceElement element : callerStack) {
                                    builder.append(element.toString());
                                    builder.append("\n");
                                }
                                jsonObject.put("callerStack", builder.toString());
                            }
                            StackTraceElement[] tickStack = event.tickStack;
                            if (tickStack != null && tickStack.length > 0) {
                                StringBuilder builder = new StringBuilder();
                                for (StackTraceElement element : tickStack) {
                                    builder.append(element.toString());
                                    builder.append("\n");
                                }
                                jsonObject.put("tickStack", builder.toString());
                            }
                            jsonObject.put("packageName",
                                           appContext.getPackageName());
                            jsonObject.put("channel",
                                           QHStatAgent.getChannel(appContext));
                            jsonObject.put("appkey", CommonUtil.getAppKey());
                            jsonObject.put("androidId",
                                           CommonUtil.getAndroidId());
                            jsonObject.put("isDebug",
                                           QHConfig.isDebugMode(appContext));
                            jsonObject.put("maxTime", maxTickTime);

                            String jsonData = jsonObject.toString();
                            CommonUtil.logDebug("WatcherHandlerImpl", "jsonData: " + jsonData);

                            // The JSON is compressed before being placed in the form body, as the
                            // value of content beside p=msdk.
                            jsonData = CommonUtil.compressString(jsonData);
                            // 组装参数
                            String postData = "p=msdk&content=" + jsonData;

                            HttpURLConnection urlConn = null;
                            try {
                                urlConn = CommonUtil
                                    .openConnection(GlobalConfig.plogUrl, "POST",
                                                    postData, "UTF-8");
                                // 执行发送
                                if (urlConn.getResponseCode() == 200) {
                                    // success
                                } else {
                                    throw new Exception("upload failed");
                                }
                            } catch (Throwable ex) {
                                CommonUtil
                                    .logError("WatcherHandlerImpl", "readFromPath", ex);
                                throw new Exception(ex);
                            } finally {
                                if (urlConn != null) {
                                    CommonUtil.closeQuietly(urlConn.getInputStream());
                                }
                                if (urlConn != null) {
                                    urlConn.disconnect();
                                }
                            }
                        } catch (Throwable ex) {
                            CommonUtil.logError("WatcherHandlerImpl", "process", ex);
                        }
                    }
                };
                // The task catches all of its own errors, so the returned Future never carries a
                // failure and is not kept.
                tickExecutor.submit(task);
            } catch (Throwable ex) {
                CommonUtil.logError("WatcherHandlerImpl", "", ex);
            }
            return;
        }

        @Override
        public final void onTargetStopping(TickEvent tickEvent) {

            CommonUtil.logDebug("WatcherHandlerImpl",
                                "onTargetStopping: " + tickEvent);
            // Clearing the name lets the next over-threshold run of this target be reported again.
            activeNames.remove(tickEvent.getTarget()
                                   .name);
        }

        @Override
        public final void onTargetStarted(TickEvent tickEvent) {

            // Only logs; starting a target does not change activeNames.
            CommonUtil.logDebug("WatcherHandlerImpl",
                                "onTargetStarted: " + tickEvent);

        }

        @Override
        public final void onTargetRegistered(TickEvent tickEvent) {
            CommonUtil.logDebug("WatcherHandlerImpl",
                                "onTargetRegistered: " + tickEvent);
        }

        @Override
        public final void onTargetReset(TickEvent tickEvent) {

            CommonUtil.logDebug("WatcherHandlerImpl",
                                "onTargetReset: " + tickEvent);
            // A reset clears the name the same way a stop does.
            activeNames.remove(tickEvent.getTarget()
                                   .name);
        }
    }
}
