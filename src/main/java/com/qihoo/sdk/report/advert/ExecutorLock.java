package com.qihoo.sdk.report.advert;

import android.content.Context;

import com.qihoo.sdk.report.watcher.WatcherHandlerManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The single-thread executor of the SDK's small jobs (tags, super properties), watched by the watchdog.
 */
public final class ExecutorLock {
    private static volatile ExecutorService executor;

    public static ExecutorService getExecutor(Context context) {
        if (executor == null) {
            synchronized (ExecutorLock.class) {
                if (executor == null) {
                    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 0L,
                            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
                    WatcherHandlerManager.getInstance(context);
                    executor = WatcherHandlerManager.wrapExecutor(threadPoolExecutor);
                }
            }
        }
        return executor;
    }
}
