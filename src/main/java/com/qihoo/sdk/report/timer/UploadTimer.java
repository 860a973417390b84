/*
 * Runs a periodic upload of buffered report data from a single shared instance. start() creates a
 * single-thread scheduler and passes the L5 interval to setUploadInterval, which schedules
 * upload() at a fixed rate. The first run is delayed by whatever is left of the interval since the
 * last tick, or the timer stops if that delay exceeds maxFirstDelay. upload() hands each tick to a
 * separate report executor, which takes a cross-process file lock, records the tick time to a file
 * and runs the upload components. stop() cancels the schedule and shuts down both executors.
 */
package com.qihoo.sdk.report.timer;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.persist.DataCache;
import com.qihoo.sdk.report.storage.Bootstrap;
import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.ConnectionMonitor;
import com.qihoo.sdk.report.storage.FileLock;
import com.qihoo.sdk.report.storage.FileStore;
import com.qihoo.sdk.report.storage.GlobalConfig;
import com.qihoo.sdk.report.upload.EventFlusher;
import com.qihoo.sdk.report.watcher.WatcherHandlerManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class UploadTimer
{

    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls still build
     * only one instance.
     */
    private static UploadTimer instance;

    /**
     * Holds the application context rather than the caller's, so the long-lived singleton does not
     * keep a shorter-lived context alive.
     */
    final Context appContext;
    private long startInterval = 0;
    private long uploadCount = 0;
    /**
     * Starts true; start() returns early while this is false, so calling start twice without
     * stop() has no effect.
     */
    private boolean stopped = true;

    /**
     * Lets the first upload attempt run even when the network check fails; it is cleared after
     * that attempt whatever its outcome.
     */
    boolean firstUpload = true;

    /**
     * Counts extra passes after the first, so one tick makes at most four upload passes.
     */
    private final int maxRetryCount = 3;

    int retryCount = 0;

    /**
     * Tracks the in-flight upload task so that a tick arriving while it runs is skipped.
     */
    private Future uploadFuture;

    private ExecutorService reportExecutor;

    private ScheduledExecutorService timerExecutor;

    private ScheduledFuture timerFuture;

    /**
     * In seconds, as passed to scheduleAtFixedRate.
     */
    long interval;

    /**
     * Epoch milliseconds of the last upload tick, 0 until one happens; in multi-process mode it is
     * refreshed from the shared "tick" file.
     */
    long lastTickTime;

    /**
     * Largest allowed first delay in seconds; the constructor replaces the default with the
     * GlobalConfig value.
     */
    private long maxFirstDelay = 30;

    private UploadTimer(Context context)
    {
        appContext = context.getApplicationContext();

        ConnectionMonitor.register(appContext, new ConnectionMonitor.ConnectionListener()
        {


            @Override
            public final void onConnected(boolean mobile, int network_type)
            {
            }

            @Override
            public final void onConnectionChanged(boolean mobile, int network_type)
            {

            }

            @Override
            public final void onDisconnected()
            {
                //上报正常过程中如果断网了，应该停止上报,等待下次
                if (!QHConfig.isEnabledBackgroundUpload())
                {
                    // Runs on a separate thread that waits one second and then stops the timer, so
                    // the listener callback returns at once.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                                stop();
                            }catch (Exception e){

                            }
                        }
                    }).start();
                }
            }
        });

        maxFirstDelay = GlobalConfig.getReportTimerMaxTime(context);
    }

    public static synchronized UploadTimer getInstance(Context context)
    {
        if (UploadTimer.instance == null)
        {
            UploadTimer.instance = new UploadTimer(context);
        }
        return UploadTimer.instance;
    }

    /**
     * 设置新的间隔时长
     */
    final void setUploadInterval(long interval)
    {

        CommonUtil.logDebug("Timer", "上报间隔已由"
                                     + this.interval + "变更为：" + interval + "秒");

        this.interval = interval;

        // cancel(false) lets a tick that is already running finish.
        if (timerFuture != null && !timerFuture.isCancelled())
        {
            timerFuture.cancel(false);
        }

        if (interval > 0)
        {
            long now = System.currentTimeMillis();
            long firstTime = 0;
            long span = 0;
            // Example: with an interval of 60 and a last tick 45 s ago, span is 45 and firstTime
            // is 15. If the last tick was 90 s ago or never happened, firstTime stays 0 and the
            // first run is immediate.
            long last = getLastTickTime(interval);
            span = (Math.abs(now - last)) / 1000;
            if (interval > span)
            {
                firstTime = interval - (span);
            }
            CommonUtil.logDebug("Timer",
                                "ConnectionTimer interval:" + interval + ",FirstTime:" + firstTime + ",span:" + span + ",last:" + last);

            // Example: an interval of 600 with a tick 10 s ago gives firstTime 590. That exceeds a
            // maxFirstDelay of 30, so the timer stops and must be started again.
            if (firstTime > maxFirstDelay)
            {
                stop();
                return;
            }

            // Relies on timerExecutor having been created by start().
            timerFuture = timerExecutor.scheduleAtFixedRate(new Runnable()
            {
                public void run()
                {
                    upload();
                }
            }, firstTime, interval, TimeUnit.SECONDS);
            return;
        }

        // An interval of zero or less turns periodic upload off and shuts down both executors.
        if (timerExecutor != null)
        {
            timerExecutor.shutdown();
        }

        if (reportExecutor != null)
        {
            reportExecutor.shutdown();
        }
        stopped = true;
    }

    /**
     * 在某个间隔时长开始做上报，重启时需stop()之后再次调用。
     */

    public final synchronized void start(long sleepTimes)
    {
        CommonUtil.logDebug("Timer", "start 定时器 times: " + sleepTimes);
        if (!stopped)
        {
            return;
        }

        stopped = false;
        uploadCount = 0;
        startInterval = sleepTimes;

        //多进程模式下，启动间隔固定为1
        if (QHConfig.isMultiProcessMode())
        {
            // In multi-process mode startInterval is always 1, whatever sleepTimes was.
            startInterval = 1;
        }

        // Recreated because stop() shuts the executor down, and a shut-down executor takes no new
        // tasks.
        if (timerExecutor == null || timerExecutor.isShutdown())
        {
            WatcherHandlerManager.getInstance(appContext);
            timerExecutor = WatcherHandlerManager.wrapScheduledExecutor(Executors.newSingleThreadScheduledExecutor());
        }

        //获取L5配置
        long times = CommonUtil.getUploadInterval(appContext, QHStatAgent.DataUploadLevel.L5);
        // The period comes from the L5 configuration; sleepTimes only sets startInterval.
        setUploadInterval(times);
    }

    /**
     * 停止上报任务
     */
    public final synchronized void stop()
    {
        if (timerFuture != null && !timerFuture.isCancelled())
        {
            // cancel(true) interrupts a running tick, unlike the cancel(false) in
            // setUploadInterval.
            timerFuture.cancel(true);
        }
        if (timerExecutor != null && !timerExecutor.isShutdown())
        {
            timerExecutor.shutdown();
        }

        if (reportExecutor != null && !reportExecutor.isShutdown())
        {
            reportExecutor.shutdown();
        }

        stopped = true;
        CommonUtil.logDebug("Timer", "stoped 定时器");
    }

    /**
     * 获取最后上报时间
     */
    private long getLastTickTime(long times)
    {

        //非同步策略，直接返回默认时间
        if (!QHConfig.isMultiProcessMode())
        {
            // In single-process mode only the in-memory value is used, and it stays 0 until the
            // first upload.
            return lastTickTime;
        }

        long now = System.currentTimeMillis();
        long span = (Math.abs(now - lastTickTime)) / 1000;
        long firstTime = 0;
        if (times > span)
        {
            firstTime = times - (span);
        }
        // If the in-memory tick already implies a first delay beyond the maximum, the file is not
        // read. Otherwise the file may hold a more recent tick written by another process.
        if (firstTime > maxFirstDelay)
        {
            return lastTickTime;
        }
        try
        {
            String data = FileStore.readTextFile(GlobalConfig.getLockFile(appContext, "tick"));
            CommonUtil.logDebug("Timer", "get lastTickTime:" + data);
            if (!TextUtils.isEmpty(data))
            {
                // A value that cannot be parsed is logged, and the previous lastTickTime is kept.
                lastTickTime = Long.parseLong(data);
            }
        }
        catch (Exception e)
        {
            CommonUtil.logError("Timer", "", e);
        }
        return lastTickTime;
    }

    /**
     * 数据上报
     */
    public final synchronized void upload()
    {
        CommonUtil.logDebug("Timer", "call method upload()");
        uploadCount++;

        // The call still counts in uploadCount even when it is skipped here.
        if (uploadFuture != null && !uploadFuture.isDone())
        {
            CommonUtil.logDebug("Timer", "now is uploading data");
            return;
        }
        if (reportExecutor == null || reportExecutor.isShutdown())
        {
            WatcherHandlerManager.getInstance(appContext);
            reportExecutor = WatcherHandlerManager.wrapExecutor(CommonUtil.createExecutor());
        }

        uploadFuture = reportExecutor.submit(new Runnable()
        {
            public void run()
            {
                // When reporting is disabled, the whole timer stops instead of skipping one tick.
                if (DataCache.isReportDisabled(appContext))
                {
                    stop();
                    return;
                }

                FileLock fileLock = null;
                try
                {
                    CommonUtil.logDebug("Timer", "try upload data");

                    //1. 进程锁
                    fileLock = FileLock.open(appContext, "report");
                    // tryLock does not block; if another process holds the lock, this tick is
                    // skipped, and the finally block still releases and closes the handle.
                    if (!fileLock.tryLock())
                    {

                        CommonUtil.logDebug("Timer", "locked");
                        return;
                    }

                    CommonUtil.logDebug("Timer", "upload");

                    //2. 更新上报时间
                    lastTickTime = System.currentTimeMillis();
                    CommonUtil.logDebug("Timer", "update lastTickTime:" + lastTickTime);
                    FileStore.writeTextFile(GlobalConfig.getLockFile(appContext, "tick"), String.valueOf(lastTickTime));

                    //3. 检查网络
                    try
                    {
                        if (CommonUtil.checkNetworkAvailable(appContext) || firstUpload)
                        {

                            //4. 发送事件日志
                            retryCount = 0;
                            do
                            {
                                //开始上报
                                Bootstrap.upload(appContext);
                                // DataCache is created on demand before its instance is used.
                                if (DataCache.instance == null)
                                {
                                    DataCache.init(appContext);
                                }
                                DataCache.instance.upload();
                                EventFlusher.flush();

                                //是否继续需要上传数据
                                if (retryCount < maxRetryCount && Bootstrap.hasMoreData(appContext)
                                    //是否继续
                                        && CommonUtil.checkNetworkAvailable(appContext))
                                {
                                    retryCount++;
                                }
                                else
                                {
                                    break;
                                }
                            }
                            while (true);
                        }
                    }
                    catch (Throwable ex)
                    {
                        CommonUtil.logError("Timer", "", ex);
                    }
                    finally
                    {
                        firstUpload = false;
                    }

                }

                catch (Throwable e1)
                {
                    CommonUtil.logError("Timer", "", e1);
                }
                finally
                {
                    // The lock is released and closed on every path out of the task, and errors
                    // during release are ignored.
                    if (fileLock != null)
                    {
                        try
                        {
                            //归还同步锁
                            fileLock.unlock();
                            fileLock.close();
                        }
                        catch (Exception e2)
                        {

                        }
                    }
                }
            }
        });
    }

}
