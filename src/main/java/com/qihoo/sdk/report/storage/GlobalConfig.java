/*
 * Holds the SDK's process-wide settings as static fields (endpoint URLs, size limits, upload
 * intervals, sampling results) and mirrors them into persistent key-value storage through
 * Bootstrap and SettingsStore. init caches the application context. loadConfig runs once under the
 * class lock and does three things: it migrates a counter file, completes the update URL, and
 * loads persisted sizes and interval defaults into the fields and configMap. Setters write both
 * the static field and the persisted key. Getters that take a Context read the persisted key with
 * the field as fallback, while most context-free getters return the field as last loaded or set.
 */
package com.qihoo.sdk.report.storage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.config.ControlFlag;

import java.io.File;
import java.util.HashMap;
import java.util.Random;
import java.util.TimeZone;

@SuppressWarnings("CanBeFinal")
public final class GlobalConfig {

    /*非配置变量*/
    private static boolean initialized = false;
    public static int reportMode;


    /*URL类变量*/
    //Plog地址
    public static String plogUrl = "https://p.s.vendor.example/pstat/plog.php";
    public static String updateUrl = "https://p.s.vendor.example/update/update.php";
    public static String functionGifUrl = "https://f.s.vendor.example/msl/sdk/function.gif";
    public static String updateGifUrl = "https://f.s.vendor.example/update/update.gif";
    public static String acUrl = "https://collector.example/app/ac.do";
    public static String ac1Url = "https://collector.example/app/ac1.do";
    public static String sdkUrl = "https://collector.example/app/sdk.do";
    public static String sdkHost = "https://sdk.s.vendor.example"; //sdk域名
    //ab测试url
    public static String abTestUrl = "https://abtest.m.s.vendor.example/abtest/cloud.so";
    //广告事件url
    public static String advEventUrl = "https://p.s.vendor.example/adv/event.php";

    /*路径变量*/
    public static String persistenceDir = "vendor/sdk/persistence/";

    //text类型变量
    private static String lastVersion = "";
    /**
     * Empty means not yet known; getAppVersion and loadConfig fill it from the package version
     * name on first use, unless setAppVersion set it first.
     */
    private static String appVersion = "";
    /**
     * Only used as the fallback when no ControlVersion key has been persisted, so a fresh install
     * reports "0".
     */
    private static String controlVersion = "0";
    private static String sessionId = "";
    /**
     * Empty until the first getLockFile call, which caches the lock-file prefix here for every
     * later call.
     */
    private static String lockPath = "";
    /**
     * Empty until getBasePath first resolves the storage path; after that the cached value is
     * reused even if storage changes.
     */
    private static String basePath = "";

    /*数值变量*/
    public static long limitItems = 1777015L;
    /**
     * Default of 30000 ms (30 s), used only when no ContinueSessionMillis value has been
     * persisted.
     */
    private static long continueSessionMillis = 30000;

    /**
     * Stays null if init was never called or getApplicationContext threw; resolveContext then
     * falls back to the caller's context.
     */
    private static Context applicationContext;

    private static long maxNativeCrashFileSize = 2097152l; //2*1024*1024
    /**
     * Default of 2 MiB; loadConfig may replace it with a persisted value and then cap it at 100
     * KiB on low-memory devices.
     */
    private static long maxBackupSize = 2097152l;
    private static long minStorageSize = 52428800l;//-- minimal storage size remained. 50M
    private static long packageMaxSize = 5120l;
    private static long configInterval = 1l;
    private static long reportProtocol = 1l;
    private static long feedback = 0l; //反馈
    private static long maxExceptionCount = 100l;
    private static long maxNativeExceptionCount = 20l;
    private static long reportTimerMaxTime = 30l;

    /**
     * Holds Long values keyed by a group prefix plus a level name (for example "G2L5"); the
     * interval getters use it as the fallback when nothing is persisted, and putConfig can add
     * arbitrary keys.
     */
    private static HashMap configMap = new HashMap<String, Long>();

    private static long bgInterval = 28800l;
    private static long reportToSleepTimes = 1l;
    /**
     * Any failure is swallowed, which leaves applicationContext null rather than aborting SDK
     * start-up.
     */
    public static void init(Context context) {
        try {
            applicationContext = context.getApplicationContext();
        } catch (Throwable t) {
            // do nothing
        }
    }

    /**
     * Guarded by initialized, so repeat calls are no-ops. The flag is set only at the end, and the
     * configMap block catches its own errors, so one failure there still marks loading as done.
     */
    public synchronized static void loadConfig(Context context) {
        if (initialized) return;

        CommonUtil.initPackageInfo(context);
        String appKey = CommonUtil.loadAppKey(context);
        // One-time migration per app key: the counter file named by the Base64 of the package name
        // is copied to a file named by the app key, and the flag keeps this from repeating.
        if (!Bootstrap.getValue(context, "tt_upgrade_flag-" + appKey, false)) {
            String oldFileName = CommonUtil.bytesToUtf8String(Base64.encode(CommonUtil.stringToUtf8Bytes(context.getPackageName()), Base64.NO_WRAP));
            FileStore.copyFile(getBasePath(context) + oldFileName, getBasePath(context) + appKey);
            Bootstrap.setValue(context, "tt_upgrade_flag-" + appKey, true);
        }

        // The "?" check keeps "?p=<appKey>" from being appended a second time if the URL already
        // carries a query.
        if (!updateUrl.contains("?"))
            updateUrl += "?p=" + CommonUtil.loadAppKey(context);

        if (TextUtils.isEmpty(appVersion)) {
            appVersion = CommonUtil.getVersionName(context);
        }

        // With no stored LastVersion, this falls back to the current version, so a first launch
        // sees lastVersion equal to appVersion.
        lastVersion = Bootstrap.getValue(context, "LastVersion", appVersion);

        minStorageSize = Bootstrap.getValue(context, "MinStorageSize", minStorageSize);
        maxBackupSize = Bootstrap.getValue(context, "MaxBackupSize", maxBackupSize);
        // If available memory is below 104857600 bytes (100 MiB) and the backup limit is above
        // 102400, the limit is cut to 102400; a persisted 2097152 becomes 102400 on such a device.
        if (CommonUtil.getAvailableMemory(context) < 1024 * 1024 * 100 && maxBackupSize > 1024 * 100) {
            maxBackupSize = 1024 * 100;
        }
        packageMaxSize = Bootstrap.getValue(context, "PackageMaxSize", packageMaxSize);
        feedback = Bootstrap.getValue(context, "Feedback", feedback);
        // 以下读取config中的动态配置值,如果没有则填默认值----------------------------------------
        configInterval = Bootstrap.getValue(context, "timeInterval_Config", configInterval);

        // Seeds configMap from persisted values with per-level defaults; for example, G2L5 falls
        // back to 600 s and WL5 to 30 s.
        try {
            configMap.put("G2L1", Bootstrap.getValue(context, "G2L1", 86400l));
            configMap.put("G3L1", Bootstrap.getValue(context, "G3L1", 86400l));
            configMap.put("G4L1", Bootstrap.getValue(context, "G4L1", 86400l));
            configMap.put("WL1", Bootstrap.getValue(context, "WL1", 86400l));
            configMap.put("G2L5", Bootstrap.getValue(context, "G2L5", 600l));
            configMap.put("G3L5", Bootstrap.getValue(context, "G3L5", 300l));
            configMap.put("G4L5", Bootstrap.getValue(context, "G4L5", 180l));
            configMap.put("WL5", Bootstrap.getValue(context, "WL5", 30l));

        } catch (Throwable e) {
            // Errors are sent upstream only when bit 0x02 of feedback is set; they are logged
            // either way.
            if (CommonUtil.isFlagSet(feedback, 0x02))
                QHStatAgent.onError(context, CommonUtil.getStackTraceText(e), "dcsdk");
            CommonUtil.logError("GlobalConfig", "", e);
        }

        // -----------------------------------------------------------------------------------

        initialized = true;
    }


    public static String getLastVersion() {
        return lastVersion;
    }

    /**
     * Lazily reads the version name through the cached application context, so this works after
     * init even if loadConfig has not run.
     */
    public static String getAppVersion() {
        if (TextUtils.isEmpty(appVersion))
            appVersion = CommonUtil.getVersionName(applicationContext);
        return appVersion;
    }

    public static void setAppVersion(String ver) {
        appVersion = ver;
    }

    /**
     * The persisted ControlVersion wins; the field is only the default used when no key exists.
     */
    public static String getControlVersion(Context cxt) {
        return Bootstrap.getValue(cxt, "ControlVersion", controlVersion);
    }

    public static void setControlVersion(Context cxt, String ver) {
        controlVersion = ver;
        Bootstrap.setValue(cxt, "ControlVersion", ver);
    }

    public static String getM2(Context cxt) {
        return SettingsStore.getString("QH_SDK_M2", cxt, "M2", "", false);
    }

    public static void setM2(Context cxt, String m2) {
        SettingsStore.putString("QH_SDK_M2", cxt, "M2", m2, false);
        CommonUtil.logDebug("GlobalConfig", "SetM2=" + m2);
    }

    /**
     * Returns a path of the form <basePath>lock/<Base64 of package name>.<name>.lock and creates
     * the empty file if it is missing. The lock directory is made only on the first call, with a
     * single-level mkdir.
     */
    public static String getLockFile(Context cxt, String name) {
        if (lockPath.length() == 0) {
            String fileName = CommonUtil.bytesToUtf8String(Base64.encode(CommonUtil.stringToUtf8Bytes(cxt.getPackageName()), Base64.NO_WRAP));
            lockPath = FileStore.getBasePath(cxt) + "lock/" + fileName;
            File f = new File(FileStore.getBasePath(cxt) + "lock/");
            if (!f.exists())
                f.mkdir();
        }

        // If file creation fails, the error is logged and the path is still returned, so callers
        // must cope with a file that may not exist.
        String res = lockPath + "." + name + ".lock";
        File f = new File(res);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (Throwable t) {
                CommonUtil.logError("GlobalConfig", "", t);
            }
        }
        return res;
    }

    /**
     * Resolves through FileStore.getStoragePath, which is not the FileStore.getBasePath that
     * getLockFile uses, so counter files and lock files can live under different roots.
     */
    private static String getBasePath(Context cxt) {
        if (basePath.length() == 0) {
            basePath = FileStore.getStoragePath(cxt);
        }
        return basePath;
    }

    /**
     * Reads the counter file named by the app key under the storage path. An empty file, text that
     * does not parse as a long, or any I/O error all yield 1, so callers never see 0 from a
     * missing file.
     */
    public static long getStoredTimes(Context cxt, String appkey) {
        long times = 1;
        try {
            String filename = getBasePath(cxt) + appkey;

            String str = FileStore.readTextFile(filename);
            if (str.length() > 0) {
                try {
                    times = Long.parseLong(str);
                } catch (Throwable t) {
                    return 1;
                }
            }
            CommonUtil.logDebug("TTimes---packageName", "TTimes:" + times + "-----appkey" + appkey);
        } catch (Throwable t) {
            CommonUtil.logErrorMessage("GlobalConfig", t.toString());
            return 1;
        }
        return times;

    }

    /**
     * Writes the decimal text that getStoredTimes parses back; write failures are only logged, so
     * the previous value may remain.
     */
    public static void storeLong(Context cxt, long value, String appkey) {
        try {
            String filename = getBasePath(cxt) + appkey;
            FileStore.writeTextFile(filename, String.valueOf(value));
        } catch (Throwable t) {
            CommonUtil.logErrorMessage("GlobalConfig", t.toString());
        }
    }

    /**
     * Only the stored value -1 means sampled in; an absent key also defaults to -1, so a key that
     * never went through setSampling counts as sampled.
     */
    public static boolean isSampled(Context cxt, String sampleKey) {
        if (CommonUtil.getLongConfig(cxt, "SamplingResult_" + sampleKey, -1l) == -1l) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the sampling percentage, then draws a pass (-1) or fail (-2) result under
     * SamplingResult_<key>, which isSampled reads.
     */
    public static void setSampling(Context cxt, String sampleKey, long samplingPath) {
        long oldSamplingPath = Bootstrap.getValue(cxt, "Sampling_" + sampleKey, -1l);
        // Resending the same percentage keeps the earlier draw instead of re-rolling. Passing -1
        // before anything is stored also returns here without writing anything.
        if (samplingPath == oldSamplingPath)
            return;

        CommonUtil.logDebug("GlobalConfig", sampleKey + "的采样比例设置为：" + samplingPath);

        Bootstrap.setValue(cxt, "Sampling_" + sampleKey, samplingPath);
        //为零代表不上传，直接返回失败
        if (samplingPath <= 0) {
            Bootstrap.setValue(cxt, "SamplingResult_" + sampleKey, -2l);
            return;
        }
        //否则用随机数抽签决定是否上传
        Random rand = new Random();
        // r ranges from 0 to 99, so a percentage of 30 passes when r is 0..29 (30 of 100
        // outcomes), and any value of 100 or more always passes.
        int r = rand.nextInt(100);
        CommonUtil.logDebug("GlobalConfig", sampleKey + "的采样抽签值为：" + r);

        if (r < samplingPath) {
            //采样通过
            Bootstrap.setValue(cxt, "SamplingResult_" + sampleKey, -1l);
        } else {
            //采样失败
            Bootstrap.setValue(cxt, "SamplingResult_" + sampleKey, -2l);
        }
    }

    /**
     * Lookup order is the persisted key, then configMap, then 600. For a level named L5 the key is
     * "G2L5", whose configMap default from loadConfig is also 600.
     */
    public static long getG2Interval(Context cxt, QHStatAgent.DataUploadLevel level) {
        String key = "G2" + level.name();
        return Bootstrap.getValue(cxt, key, getConfigOrDefault(key, 600l));
    }

    /**
     * The cast unboxes the stored Long; the value put under a key must be a Long, as both
     * loadConfig and the setters provide.
     */
    private static long getConfigOrDefault(String key, long def) {
        if (configMap.containsKey(key))
            return (long) configMap.get(key);
        return def;
    }

    /**
     * Updates configMap as well as storage, so the value still applies as the fallback if the
     * persisted key is later cleared.
     */
    public static void setG2Interval(Context cxt, long interval, QHStatAgent.DataUploadLevel level) {
        String key = "G2" + level.name();
        configMap.put(key, interval);
        Bootstrap.setValue(cxt, key, interval);
    }

    public static long getG3Interval(Context cxt, QHStatAgent.DataUploadLevel level) {
        String key = "G3" + level.name();
        return Bootstrap.getValue(cxt, key, getConfigOrDefault(key, 300l));
    }

    public static void setG3Interval(Context cxt, long interval, QHStatAgent.DataUploadLevel level) {
        String key = "G3" + level.name();
        configMap.put(key, interval);
        Bootstrap.setValue(cxt, key, interval);
    }

    public static long getG4Interval(Context cxt, QHStatAgent.DataUploadLevel level) {
        String key = "G4" + level.name();
        return Bootstrap.getValue(cxt, key, getConfigOrDefault(key, 180l));
    }

    public static void setG4Interval(Context cxt, long interval, QHStatAgent.DataUploadLevel level) {
        String key = "G4" + level.name();
        configMap.put(key, interval);
        Bootstrap.setValue(cxt, key, interval);
    }

    public static long getWInterval(Context cxt, QHStatAgent.DataUploadLevel level) {
        String key = "W" + level.name();
        return Bootstrap.getValue(cxt, key, getConfigOrDefault(key, 30l));
    }

    public static void setWInterval(Context cxt, long interval, QHStatAgent.DataUploadLevel level) {
        String key = "W" + level.name();
        configMap.put(key, interval);
        Bootstrap.setValue(cxt, key, interval);
    }

    /**
     * Default of 28800 is used only when timeInterval_BG has never been persisted.
     */
    public static long getBgInterval(Context cxt) {
        return Bootstrap.getValue(cxt, "timeInterval_BG", bgInterval);
    }

    public static void setBgInterval(Context cxt, long interval) {
        bgInterval = interval;
        Bootstrap.setValue(cxt, "timeInterval_BG", bgInterval);
    }

    public static long getConfigInterval() {
        return configInterval;
    }

    /**
     * getConfigInterval returns only this field, so a value persisted here is seen by readers only
     * after setConfigInterval or the next loadConfig.
     */
    public static void setConfigInterval(Context cxt, long interval) {
        configInterval = interval;
        Bootstrap.setValue(cxt, "timeInterval_Config", configInterval);
    }

    public static long getReportToSleepTimes(Context cxt) {
        return Bootstrap.getValue(cxt, "reportToSleepTimes", reportToSleepTimes);
    }

    public static void setReportToSleepTimes(Context cxt, long times) {
        reportToSleepTimes = times;
        Bootstrap.setValue(cxt, "reportToSleepTimes", reportToSleepTimes);
    }

    public static long getContinueSessionMillis(Context cxt) {
        return Bootstrap.getValue(cxt, "ContinueSessionMillis", continueSessionMillis);
    }

    public static void setContinueSessionMillis(Context cxt, long value) {
        continueSessionMillis = value;
        Bootstrap.setValue(cxt, "ContinueSessionMillis", continueSessionMillis);
    }

    public static long getPackageMaxSize() {
        return packageMaxSize;
    }

    public static void setPackageMaxSize(Context cxt, long size) {
        packageMaxSize = size;
        Bootstrap.setValue(cxt, "PackageMaxSize", packageMaxSize);
    }


    public static long getMaxBackupSize() {
        return maxBackupSize;
    }

    public static void setMaxBackupSize(Context cxt, long size) {
        maxBackupSize = size;
        Bootstrap.setValue(cxt, "MaxBackupSize", maxBackupSize);
    }

    public static long getMinStorageSize() {
        return minStorageSize;
    }

    public static void setMinStorageSize(Context cxt, long size) {
        minStorageSize = size;
        Bootstrap.setValue(cxt, "MinStorageSize", minStorageSize);
    }

    public static long getReportProtocol(Context cxt) {
        return Bootstrap.getValue(cxt, "ReportPortocol", reportProtocol);
    }

    public static void setReportProtocol(Context cxt, long proto) {
        reportProtocol = proto;
        Bootstrap.setValue(cxt, "ReportPortocol", reportProtocol);
    }

    public static long getFeedback() {
        return feedback;
    }

    public static void setFeedback(Context cxt, long feedback) {
        GlobalConfig.feedback = feedback;
        Bootstrap.setValue(cxt, "Feedback", GlobalConfig.feedback);
    }

    /**
     * Reads through SettingsStore with the current field as default, while the setter persists
     * through Bootstrap.
     */
    public static long getMaxExceptionCount(Context cxt) {
        return SettingsStore.getLong(cxt, "MaxExceptionCount", maxExceptionCount);
    }

    public static void setMaxExceptionCount(Context cxt, long size) {
        maxExceptionCount = size;
        Bootstrap.setValue(cxt, "MaxExceptionCount", maxExceptionCount);
    }

    public static long getMaxNativeExceptionCount(Context cxt) {
        return SettingsStore.getLong(cxt, "MaxNativeExceptionCount", maxNativeExceptionCount);
    }

    public static void setMaxNativeExceptionCount(Context cxt, long size) {
        maxNativeExceptionCount = size;
        Bootstrap.setValue(cxt, "MaxNativeExceptionCount", maxNativeExceptionCount);
    }

    public static long getReportTimerMaxTime(Context cxt) {
        return SettingsStore.getLong(cxt, "ReportTimerMaxTime", reportTimerMaxTime);
    }

    public static void setReportTimerMaxTime(Context cxt, long size) {
        reportTimerMaxTime = size;
        Bootstrap.setValue(cxt, "ReportTimerMaxTime", reportTimerMaxTime);
    }

    public static void setMaxNativeCrashFileSize(Context cxt, long size) {
        maxNativeCrashFileSize = size;
        Bootstrap.setValue(cxt, "MaxNativeCrashFileSzie", maxNativeCrashFileSize);
    }

    public static long getMaxNativeCrashFileSize(Context cxt) {
        return SettingsStore.getLong(cxt, "MaxNativeCrashFileSzie", maxNativeCrashFileSize);
    }

    /**
     * Replaced by setLimitItems, while getLimitControl builds a fresh flag set from the stored
     * LimitItems on every call.
     */
    private static ControlFlag limitControl = new ControlFlag(limitItems);

    /**
     * A persisted LimitItems value wins over the static limitItems default.
     */
    public static ControlFlag getLimitControl(Context cxt) {
        return new ControlFlag(CommonUtil.getLongConfig(cxt, "LimitItems", limitItems));
    }

    public static void setLimitItems(Context cxt, long flag) {
        CommonUtil.logDebug("GlobalConfig", "---------------" + flag);
        limitItems = flag;
        limitControl = new ControlFlag(flag);
        Bootstrap.setValue(cxt, "LimitItems", limitItems);
        CommonUtil.logDebug("GlobalConfig", "LimitItems:" + limitItems);
    }


    /**
     * The key goes into configMap as well as storage, so interval getters using the same key see
     * it as their fallback.
     */
    public static void putConfig(Context cxt, String key, long val) {
        configMap.put(key, val);
        Bootstrap.setValue(cxt, key, val);
        CommonUtil.logDebug("GlobalConfig", key + ":" + val);
    }

    /**
     * Converts the raw offset in milliseconds to hours; for example, 28800000 ms / 60 / 60 / 1000
     * gives 8.0. Daylight saving is not included, because getRawOffset excludes it.
     */
    public static float getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getRawOffset();
        return offset / 60f / 60f / 1000f;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Prefers the context cached by init. Otherwise it uses the caller's application context, or
     * the caller's context itself if that lookup throws.
     */
    public static Context resolveContext(Context cxt) {
        if (applicationContext == null) {
            CommonUtil.logDebug("GlobalConfig", "applicationContext is null");
            try {
                return cxt.getApplicationContext();
            } catch (Throwable t) {
                return cxt;
            }
        } else {
            return applicationContext;
        }
    }

}
