/*
 * Sends one advertising event to a configured endpoint as a POST body, on a background thread.
 * upload wraps the work in a BaseTask and hands it to the shared executor from getExecutor. The
 * task checks several config gates and network availability first. It then calls buildQuery on
 * every attempt, so each retry rebuilds the body from current device and config values. The
 * executor is created lazily once and reused by all later calls.
 */
package com.qihoo.sdk.report.advert;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.sdk.report.BaseTask;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.storage.Bootstrap;
import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.GlobalConfig;
import com.qihoo.sdk.report.storage.IdHelper;
import com.qihoo.sdk.report.storage.Md5Util;
import com.qihoo.sdk.report.watcher.WatcherHandlerManager;
import com.qihoo.sdk.report.config.ControlFlag;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AdvEventUploader {
	/**
	 * Volatile so that the double-checked locking in getExecutor lets other threads see a fully
	 * built executor rather than a partly initialised one.
	 */
	private static volatile ExecutorService executor;

	/**
	 * Lazy double-checked init. The pool has zero core threads, at most one worker and an
	 * unbounded queue, so extra tasks wait in the queue instead of being rejected, and with a
	 * keep-alive of 0 the idle worker exits straight away. The lock is ExecutorLock's class
	 * object, not this class.
	 */
	public static ExecutorService getExecutor(Context context) {
        if (executor == null) {
            synchronized (ExecutorLock.class) {
                if (executor == null) {
                    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 0L,
                        TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
                    // The manager instance is obtained before wrapping, but its return value is
                    // not kept.
                    WatcherHandlerManager.getInstance(context);
                    executor = WatcherHandlerManager.wrapExecutor(threadPoolExecutor);
                }
            }
        }
        return executor;
    }

    /**
     * Builds an ampersand-joined key=value string. Only model, mf, br, ch, u and event_name go
     * through Uri.encode; appkey, oaid, androidid, osVersion, pkg and dc_token are appended
     * exactly as returned. imei_md5 appears only when a device id is available, and it carries the
     * MD5 of that id, not the id itself.
     */
    public static String buildQuery(Context context, String event) {
        String value;
        final String deviceId;
        final ControlFlag limitControl = GlobalConfig.getLimitControl(context);
        StringBuilder sb = new StringBuilder();
        sb.append("appkey=" + CommonUtil.loadAppKey(context));
        sb.append("&oaid=" + IdHelper.getOaid());
        sb.append("&androidid=" + CommonUtil.getAndroidId());
        deviceId = CommonUtil.getLdDeviceId(context);
        if(!TextUtils.isEmpty(deviceId)){
            sb.append("&imei_md5=" + Md5Util.md5(deviceId));
        }
        sb.append("&os=0");
        sb.append("&vc=2.17.1_1aaf24f5");
        // Each device field is gated by a ControlFlag bit (0 model, 5 manufacturer, 4 brand). A
        // value longer than 20 characters is dropped entirely rather than truncated. Example:
        // model "Pixel 7" is 7 chars, so it is sent as model=Pixel%207.
        if(limitControl.isEnabled(0)) {
            value = Build.MODEL;
            if (value.length() <= 20) {
                sb.append("&model=" + Uri.encode(value));
            }
        }
        if(limitControl.isEnabled(5)) {
            value = Build.MANUFACTURER;
            if (value.length() <= 20) {
                sb.append("&mf=" + Uri.encode(value));
            }
        }
        if(limitControl.isEnabled(4)) {
            value = Build.BRAND;
            if (value.length() <= 20) {
                sb.append("&br=" + Uri.encode(value));
            }
        }
        sb.append("&ch=" + Uri.encode(CommonUtil.getChannel(context)));
        sb.append("&osVersion=" + CommonUtil.getOsVersion());
        sb.append("&pkg=" + context.getPackageName());
        String uid = Bootstrap.getString(context, "uid", null);
        sb.append("&u=" + Uri.encode(uid));
        sb.append("&event_name=" + Uri.encode(event));
        // The token is read when the query is built, so a token set between retries is picked up
        // by the next attempt.
        sb.append("&dc_token=" + TokenHolder.dcToken);
        return sb.toString();
    }

	/**
	 * Returns immediately, and the network work happens on the executor thread. The task exits
	 * without sending when manual mode or safe mode is on, when the advertising-active switch is
	 * off, or when no network is available.
	 */
	public static void upload(final Context context, final String event) {
		BaseTask baseTask = new BaseTask(false) {
            @Override
            public final void doWork() {
                if (QHConfig.isManualMode(context)) {
                    return;
                }
                if (QHConfig.isSafeModel(context)) {
                    return;
                }
                if (!QHConfig.isAdverActiveEnable()) {
                    CommonUtil.logDebug("AdvEventManager", "");
                    return;
                }
                boolean isNetworkAvailable = CommonUtil.checkNetworkAvailable(context);
                if (!isNetworkAvailable) {
                    CommonUtil.logDebug("AdvEventManager", "network is not availale");
                    return;
                }
                // up to 3 attempts, waiting 1s and then 3s between them
                for (int i = 0; i < 3; i++) {
                    try {
                        final String query = buildQuery(context, event);
                        HttpURLConnection httpURLConnection = null;
                        try {
                            // Any status other than 200 counts as failure, including other 2xx
                            // codes. The inner catch logs the error and rethrows it wrapped, so
                            // the outer catch decides whether to retry.
                            httpURLConnection = CommonUtil.openConnection(GlobalConfig.advEventUrl, "POST", query, "UTF-8");
                            int responseCode = httpURLConnection.getResponseCode();
                            if (responseCode != 200) {
                                throw new Exception("upload failed");
                            }
                        } catch (Throwable th) {
                            CommonUtil.logError("AdvEventManager", "readFromPath", th);
                            throw new Exception(th);
                        } finally {
                            // Runs on both success and failure, so the stream is closed and the
                            // connection released before a retry or return.
                            if (httpURLConnection != null) {
                                CommonUtil.closeQuietly(httpURLConnection.getInputStream());
                            }
                            if (httpURLConnection != null) {
                                httpURLConnection.disconnect();
                            }
                        }
                        CommonUtil.logDebug("AdvEventManager", "upload adver event " + event + " succcess");
                        // Returning here ends the loop on the first success, so later attempts
                        // never run.
                        return;
                    } catch (Throwable th2) {
                        CommonUtil.logError("AdvEventManager", "onEvent", th2);
                        try {
                            // There is no sleep after the third failure: the loop ends and the
                            // event is not kept anywhere.
                            if (i == 0 || i == 1) {
                                long sleep = i == 0 ? 1000L : 3000L;
                                Thread.sleep(sleep);
                                CommonUtil.logDebug("AdvEventManager", "sleep: " + sleep + "毫秒");
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            }
        };
		getExecutor(context).execute(baseTask);
	}

}
