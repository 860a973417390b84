/*
 * Handles an uncaught exception by capping crash reports per day, building a fatal report and then
 * passing the crash on. The per-day counter lives in Bootstrap under "TodayException" and is reset
 * when ExceptionDateStore says the stored date is not today. The report holds the stack trace, the
 * top activity name, logcat when READ_LOGS is requested, the time and the app version, and is
 * saved through DataCache under the current session id. Afterwards the crash always goes to
 * defaultHandler, or the process is killed when there is none.
 */
package com.qihoo.sdk.report.storage;

import android.content.Context;

import com.qihoo.sdk.report.persist.DataCache;

import org.json.JSONObject;

public final class CrashHandler
  implements Thread.UncaughtExceptionHandler
{
  /**
   * Static and volatile, so a second uncaught exception, including one thrown while this handler
   * runs, is only logged and not reported again; nothing here sets it back to false.
   */
  private static volatile boolean handlingCrash = false;
  private static CrashHandler instance;
  public Context context;
  public Thread.UncaughtExceptionHandler defaultHandler;
  private String appInfo;
  private Object crashInfo;
  private long crashTime;
  
  private CrashHandler() {}
  
  /**
   * Creates the single instance lazily under the class lock; later calls return the same object.
   */
  public static synchronized CrashHandler getInstance()
  {
    if (instance != null) {
      return instance;
    }
    instance = new CrashHandler();
    return instance;
  }
  
  @Override
  public final void uncaughtException(Thread thread, Throwable throwable)
  {
    if (handlingCrash)
    {
      CommonUtil.logError("MyCrashHandler", "re-catched exception", throwable);
      return;
    }
    handlingCrash = true;
    CommonUtil.logDebug("qh-threadname", thread.getName());
    try
    {
      if (this.context == null)
      {
        this.context = GlobalConfig.getApplicationContext();
        if (this.context == null) {
          // This return still runs the finally block, so the crash is forwarded or the process
          // killed even without a context.
          return;
        }
      }
      try
      {
        boolean isToday = ExceptionDateStore.isToday(this.context, ExceptionDateStore.DateKey.TodayExceptionDate.name());
        long todayCount = 0L;
        if (isToday)
        {
          todayCount = Bootstrap.getValue(this.context, "TodayException", 0L);
        }
        else
        {
          // On the first crash of a new day the counter is reset and the date marked, so
          // todayCount stays 0 and this crash counts as the first.
          Bootstrap.putValue(this.context, "TodayException", 0L);
          ExceptionDateStore.markToday(this.context, ExceptionDateStore.DateKey.TodayExceptionDate.name());
        }
        // no report once today's crash limit is reached
        if (todayCount >= GlobalConfig.getMaxExceptionCount(this.context)) {
          return;
        }
        // Example: with a limit of 3 and a stored count of 2, the count becomes 3 and this crash
        // is reported; the next one today reads 3 and returns early. A failure anywhere in this
        // counting block is swallowed and the report is built anyway.
        Bootstrap.putValue(this.context, "TodayException", todayCount + 1L);
      }
      catch (Throwable localThrowable) {}
      try
      {
        this.crashInfo = CommonUtil.getStackTraceText(throwable);
        this.appInfo = CommonUtil.getTopActivityName(this.context);
        this.crashTime = System.currentTimeMillis();
        boolean canReadLogs = CommonUtil.hasRequestedPermission(this.context, "android.permission.READ_LOGS");
        String logcat = null;
        if (canReadLogs) {
          logcat = CommonUtil.dumpLogcat();
        } else {
          CommonUtil.logWarn("MyCrashHandler", "not has android.permission.READ_LOGS permission", null);
        }
        JSONObject report = FallbackReport.build(this.crashInfo.toString(), logcat, "fatal", this.appInfo, this.crashTime, GlobalConfig.getAppVersion());
        CommonUtil.logDebug("QHStatAgent", report.toString());
        if (!this.crashInfo.equals(""))
        {
          DataCache.save(this.context, ReportUrl.getSessionId(this.context), report);
          // The one-second pause happens only when non-empty stack text was saved, and it comes
          // before the finally block passes the crash on.
          Thread.sleep(1000L);
        }
      }
      catch (Throwable localThrowable)
      {
        CommonUtil.logError("Error", "", localThrowable);
      }
    }
    catch (Throwable localThrowable) {}
    finally
    {
      // Runs on every path out of the try, including both early returns above.
      if (this.defaultHandler != null) {
        this.defaultHandler.uncaughtException(thread, throwable);
      } else {
        android.os.Process.killProcess(android.os.Process.myPid());
      }
    }
  }
}
