/*
 * Static helpers for an analytics reporting component: reading package, manifest and device
 * details, classifying the active network to pick an upload interval, gzip plus Base64 packing of
 * text, guarded logging, HTTP requests through a configurable provider, and queuing settings
 * writes on a background executor. Several methods share lazily filled static caches
 * (PackageManager, PackageInfo, uid, app key, channel, process name, Android ID), so whichever
 * method runs first fills them and later callers reuse the value. Many methods catch every
 * Throwable and return "", 0, -1, null or false. compressToBase64, openConnection and the Error
 * branches of decompressFromBase64 rethrow unchecked instead. startReport checks the manual, safe
 * and recorder modes before handing off to scheduleUpload, which drives the upload timer.
 */
package com.qihoo.sdk.report.storage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.qihoo.sdk.report.HttpBufferedProvider;
import com.qihoo.sdk.report.HttpBufferedResponse;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.BaseTask;
import com.qihoo.sdk.report.advert.AdvertScheduler;
import com.qihoo.sdk.report.advert.AdvEventUploader;
import com.qihoo.sdk.report.timer.UploadTimer;
import com.qihoo360.ld.sdk.LDSdk;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public final class CommonUtil {

    /**
     * Counter appended after the millisecond time by nextSequenceId; it starts at 0 and only grows
     * for the life of the process.
     */
    private static long sequence = 0;
    /**
     * Cached app uid; -1 means not yet resolved, and getAppUid keeps retrying until a non-negative
     * value is stored.
     */
    private static int uid = -1;

    private static String unusedText = "";

    /**
     * App key cache; an empty string means not loaded, which makes loadAppKey read the manifest
     * again and getAppKeyOrDefault fall back to its fixed default.
     */
    private static String appKey = "";

    /**
     * Manifest channel fallback, null until getChannel first needs it; readMetaData never returns
     * null, so after the first read the manifest is not consulted again.
     */
    private static String channel;

    /**
     * Shared package caches. Several methods fill only packageManager, so code that needs
     * packageInfo tests packageInfo itself and loads it when still null.
     */
    private static PackageManager packageManager;
    private static PackageInfo packageInfo;

    /**
     * Process name cached by getProcessName; once set it is returned for any pid.
     */
    private static String processName;

    /**
     * Loads both package caches only while packageManager is null; if hasPermission or
     * readMetaData ran first, packageInfo stays null here and the uid and version getters load it
     * later. A failed lookup is only logged, and the crash-handler step below still runs.
     */
    public static void initPackageInfo(Context context) {
        try {
            if (packageManager == null) {
                packageManager = context.getPackageManager();
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            }
        } catch (Throwable e) {
            logErrorMessage("CommonUtil", "init");
        }
        // the SDK's init installs its crash capture, handing crashes on to the handler that was there
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping when the current default is already a CrashHandler keeps a repeat call from
        // storing the handler as its own default, which would hand crashes back to itself.
        if (!(current instanceof CrashHandler)) {
            CrashHandler.getInstance().context = context.getApplicationContext();
            CrashHandler.getInstance().defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance());
        }
    }

    /**
     * Checks whether the permission is granted to this package now, unlike hasRequestedPermission,
     * which only looks at the manifest list; any failure counts as not granted.
     */
    public static boolean hasPermission(Context context, String permission) {
        try {
            if (packageManager == null) {
                packageManager = context.getPackageManager();
            }
            if (packageManager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            logError("CommonUtil", "checkPermissions", e);
            return false;
        }
    }

    /**
     * Maps three groups of fixed operator codes to display names and returns any other value, null
     * included, unchanged. The whole string must match, ignoring case, so a longer input such as a
     * full subscriber id comes back as is.
     */
    public static String getOperatorName(String imsi) {
        if (imsi != null) {
            if (imsi.equalsIgnoreCase("46000") || imsi.equalsIgnoreCase("46002") || imsi.equalsIgnoreCase("46007"))
                return "中国移动";
            else if (imsi.equalsIgnoreCase("46001")) return "中国联通";
            else if (imsi.equalsIgnoreCase("46003")) return "中国电信";
        }
        return imsi;
    }

    /**
     * Negative, so WIFI and UNKNOWN cannot collide with the non-negative TelephonyManager network
     * types that getNetworkType returns in the same int.
     */
    private static final int WIFI = -101;

    private static final int UNKNOWN = -1;

    /**
     * Category codes from classifyNetworkType. They share values with some raw TelephonyManager
     * types, so compare them only with classified results, never with raw getNetworkType output.
     */
    private static final int G2 = 1;

    private static final int G3 = 2;

    private static final int G4 = 3;

    /**
     * Picks the interval for the current network category and upload level. No connection
     * (UNKNOWN) and unclassified types both take the default branch and read the 2G interval; for
     * example an LTE link classifies as G4 and reads getG4Interval, while a dropped connection
     * reads getG2Interval.
     */
    public static long getUploadInterval(Context context, QHStatAgent.DataUploadLevel level) {
        long report = 0;
        int net = getNetworkType(context);
        int netSimple = classifyNetworkType(net);
        switch (netSimple) {
            case G2: {
                report = GlobalConfig.getG2Interval(context, level);
                break;
            }
            case G3: {
                report = GlobalConfig.getG3Interval(context, level);
                break;
            }
            case G4: {
                report = GlobalConfig.getG4Interval(context, level);
                break;
            }
            case WIFI: {
                report = GlobalConfig.getWInterval(context, level);
                break;
            }
            default:
                report = GlobalConfig.getG2Interval(context, level);
                break;
        }
        return report;
    }

    /**
     * Returns WIFI, UNKNOWN, G2, G3 or G4, or 0 for a connected network of any other kind or when
     * the lookup threw.
     */
    public static int getNetworkCategory(Context context) {
        int net = getNetworkType(context);
        return classifyNetworkType(net);
    }

    /**
     * Returns WIFI for Wi-Fi, the raw TelephonyManager type for mobile data, UNKNOWN when nothing
     * is connected, and 0 when connected over another transport or when a system call throws.
     * Unlike checkNetworkAvailable, the network must also report isConnected.
     */
    public static int getNetworkType(Context context) {
        int netWorkId = 0;
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isAvailable() && info.isConnected()) {
                int type = info.getType();
                if (type == ConnectivityManager.TYPE_WIFI) {
                    netWorkId = WIFI;
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    TelephonyManager t = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // The mobile type is returned raw; classifyNetworkType sorts it into a
                    // category later.
                    netWorkId = t.getNetworkType();
                }
            } else {
                netWorkId = UNKNOWN;
            }
        } catch (Throwable e) {
            logError("CommonUtil", "", e);
        }
        return netWorkId;
    }

    /**
     * Folds raw radio types into the G2, G3 and G4 categories and passes WIFI and UNKNOWN through.
     * Any type not listed, including NETWORK_TYPE_UNKNOWN, gives 0, which getUploadInterval treats
     * like 2G.
     */
    private static int classifyNetworkType(int type) {
        switch (type) {
            case WIFI: {
                return WIFI;
            }
            case UNKNOWN: {
                return UNKNOWN;
            }
            case TelephonyManager.NETWORK_TYPE_EDGE: //Current network is EDGE
            case TelephonyManager.NETWORK_TYPE_GPRS: //Current network is GPRS
            case TelephonyManager.NETWORK_TYPE_IDEN: //Current network is iDen
            case TelephonyManager.NETWORK_TYPE_CDMA: //Current network is CDMA: IS95A or IS95B
            case TelephonyManager.NETWORK_TYPE_1xRTT: { //Current network is 1xRTT
                return G2;
            }
            case TelephonyManager.NETWORK_TYPE_UMTS://Current network is UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0://Current network is EvDo revision 0:
            case TelephonyManager.NETWORK_TYPE_HSPA://Current network is HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_A://Current network is EvDo revision A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B: //Current network is EvDo revision B: API level 9
            case TelephonyManager.NETWORK_TYPE_EHRPD: //Current network is eHRPD: API level 11
            case TelephonyManager.NETWORK_TYPE_HSUPA://Current network is HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA://Current network is HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP: { //Current network is HSPA+: API level 13
                return G3;
            }
            case TelephonyManager.NETWORK_TYPE_LTE: {
                return G4;
            }
            default: {// unclassified network type
                return 0;
            }
        }
    }

    /**
     * Compress a string
     */
    private static byte[] gzipCompress(String text) throws Exception {
        // Null and empty text give an empty array without building a gzip stream, so
        // compressToBase64 returns an empty array for them too.
        if (text == null || text.length() == 0) return new byte[0];

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            GZIPOutputStream gzip = new GZIPOutputStream(out);
            // Text is gzipped as UTF-8; finish and close flush the deflater and write the gzip
            // trailer before the buffer is read.
            gzip.write(stringToUtf8Bytes(text));
            gzip.finish();
            gzip.close();

            byte[] result = out.toByteArray();
            out.close();

            return result;
        } catch (OutOfMemoryError e) {
            throw new Exception("OutOfMemoryError");
        } catch (InternalError e) {
            throw new Exception("InternalError");
        } catch (StackOverflowError e) {
            throw new Exception("StackOverflowError");
        }
    }

    /**
     * Returns gzip output as Base64 ASCII bytes with no line breaks. Failures from gzipCompress
     * pass through sneakyThrow, so callers receive a checked Exception this method does not
     * declare.
     */
    public static byte[] compressToBase64(String text) {
        try {
            return android.util.Base64.encode(gzipCompress(text), Base64.NO_WRAP);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Base64 output is pure ASCII, so making a String of it loses nothing, and
     * decompressFromBase64(stringToUtf8Bytes(s)) gives the original text back.
     */
    public static String compressString(String text) {
        return bytesToUtf8String(compressToBase64(text));
    }

    /**
     * Uncompress a string
     */
    public static String decompressFromBase64(byte[] bytes) {
        // Padded NO_WRAP Base64 always comes in whole 4-char groups, so other lengths are rejected
        // at once: 10 bytes returns "", while 12 bytes goes on to be decoded.
        if (bytes == null || bytes.length == 0 || bytes.length % 4 > 0)
            return "";

        try {

            ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
            ByteArrayInputStream inBuf = new ByteArrayInputStream(android.util.Base64.decode(bytes, Base64.NO_WRAP));
            GZIPInputStream gzipInputStream = new GZIPInputStream(inBuf);

            byte[] buf = new byte[256];

            int len = 0;

            // Copies in 256-byte chunks until end of stream; the text is then built with the
            // platform default charset, which on Android is UTF-8 and so matches the compression
            // side.
            while ((len = gzipInputStream.read(buf)) >= 0) {
                outBuf.write(buf, 0, len);
            }

            String result = outBuf.toString();

            // Close failures are ignored because the result is already built.
            try {
                gzipInputStream.close();
                inBuf.close();
                outBuf.close();
            } catch (Exception e) {
            }

            return result;
        } catch (OutOfMemoryError e) {
            throw sneakyThrow(new Exception("OutOfMemoryError"));
        } catch (InternalError e) {
            throw sneakyThrow(new Exception("InternalError"));
        } catch (StackOverflowError e) {
            throw sneakyThrow(new Exception("StackOverflowError"));
        } catch (Throwable t) {

            GlobalConfig.getApplicationContext();
            long flag = GlobalConfig.getFeedback();
            // Bit 2 of the feedback flags decides whether a decode failure is reported through
            // QHStatAgent.onError, with the stack trace followed by the raw input text.
            if (CommonUtil.isFlagSet(flag, 2)) {
                String stackTrace = CommonUtil.getStackTraceText(t);
                String text = new String(bytes);
                QHStatAgent.onError(GlobalConfig.getApplicationContext(), stackTrace + "\n" + text, "dcsdk");
            }
            logError("CommonUtil", "", t);
            return "";
        }
    }

    /**
     * Returns "up" (bytes sent) and "dn" (bytes received) for this app's uid, read from
     * TrafficStats; both stay 0 when the uid cannot be resolved.
     */
    public static HashMap getTrafficBytes(Context context) {
        HashMap map = new HashMap();
        map.put("up", 0L);
        map.put("dn", 0L);
        int uid = getAppUid(context);
        if (uid < 0) {
            map.put("up", 0L);
            map.put("dn", 0L);
        } else {
            long rx = TrafficStats.getUidRxBytes(uid);
            long tx = TrafficStats.getUidTxBytes(uid);
            map.put("up", tx);
            map.put("dn", rx);
        }
        return map;
    }

    /**
     * Needs INTERNET granted and an active network that reports isAvailable; isConnected is not
     * required, so this can return true while getNetworkType reports UNKNOWN.
     */
    public static boolean checkNetworkAvailable(Context context) {
        try {
            context = context.getApplicationContext();
            if (hasPermission(context, "android.permission.INTERNET")) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null && info.isAvailable()) {
                    return true;
                } else {
                    logErrorMessage("CommonUtil", "Network error");
                    return false;
                }
            } else {
                logErrorMessage("CommonUtil", "lost----> android.permission.INTERNET");
                return false;
            }
        } catch (Throwable e) {
            logError("CommonUtil", "", e);
            return false;
        }
    }

    /**
     * Reads a meta-data value from the application tag of the manifest and returns it trimmed as
     * text. A null context, missing bundle, missing key, null value or failed lookup all give "".
     * Non-string values are turned into text, so an integer 42 comes back as "42".
     */
    private static String readMetaData(Context context, String name) {
        if (context == null) {
            return "";
        }

        try {
            if (packageManager == null) {
                packageManager = context.getPackageManager();
            }

            ApplicationInfo app = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app != null ? app.metaData : null;

            if (null == bundle) {
                return "";
            }

            if (!bundle.containsKey(name)) {
                return "";
            }

            Object data = bundle.get(name);
            if (data == null) {
                return "";
            }

            return data.toString().trim();
        } catch (Throwable t) {
            logError("CommonUtil", "Could not read " + name + " meta-data from AndroidManifest.xml.", t);
        }
        return "";
    }

    /**
     * Returns the cached key without loading it; "" until loadAppKey or setAppKey has set one.
     */
    public static String getAppKey() {
        return appKey;
    }

    /**
     * Reads DC_APPKEY only while the cache is empty; if the manifest lacks it the cache stays ""
     * and every later call reads the manifest again.
     */
    public static String loadAppKey(Context context) {
        if (appKey.length() > 0) {
            return appKey;
        }

        appKey = readMetaData(context, "DC_APPKEY");
        return appKey;
    }

    /**
     * Replaces the cached key, after which loadAppKey returns it instead of the manifest value.
     */
    public static void setAppKey(String key) {
        CommonUtil.appKey = key;
    }

    /**
     * Does not call loadAppKey, so before a load it returns the fixed default even if the manifest
     * holds a key.
     */
    public static String getAppKeyOrDefault() {
        if (appKey.length() > 0) {
            return appKey;
        }

        return "DEFAULT_APPKEY";
    }

    /**
     * A channel set through QHStatAgent wins on every call; the cached DC_CHANNEL manifest value
     * is used only while that is null.
     */
    public static String getChannel(Context context) {
        String channelName = QHStatAgent.getChannel(context);
        if (channelName == null) {
            if (channel == null) {
                channel = readMetaData(context, "DC_CHANNEL");
            }
            channelName = channel;
        }
        return channelName;
    }

    public static String getContextClassName(Context context) {
        if (context == null) {
            return "";
        }

        return context.getClass().getSimpleName();
    }

    /**
     * Needs GET_TASKS granted. Returns the short class name of the top activity of the first
     * running task, such as ".MainActivity" for a class inside the app's package, or "" when the
     * permission is missing, no task is listed or a call throws.
     */
    public static String getTopActivityName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            boolean has = hasPermission(context, "android.permission.GET_TASKS");

            if (has) {
                List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
                if ((null != taskInfo) && (!taskInfo.isEmpty())) {
                    ActivityManager.RunningTaskInfo top = taskInfo.get(0);
                    if (null != top && null != top.topActivity) {
                        return top.topActivity.getShortClassName();
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            } else {
                logErrorMessage("CommonUtil", "android.permission.GET_TASKS");
                return "";
            }
        } catch (Throwable e) {
            logError("CommonUtil", "android.permission.GET_TASKS", e);
        }
        return "";
    }

    /**
     * Returns the cached uid once found; after a failed lookup uid stays -1 and the next call
     * tries again, loading packageInfo itself when still null.
     */
    private static int getAppUid(Context context) {
        if (uid >= 0) {
            return uid;
        }
        try {
            if (packageInfo == null) {
                packageManager = context.getPackageManager();
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            }
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            uid = applicationInfo.uid;
        } catch (Throwable e) {
            logError("CommonUtil", "", e);
        }
        return uid;
    }

    /**
     * Reads /proc/<pid>/cmdline, whose arguments are separated by NUL bytes, and keeps the chars
     * before the first NUL, which is the process name; ISO-8859-1 maps each byte to one char. If
     * the file cannot be read, the pid's decimal text is cached instead. After the first call the
     * cached value is returned whatever pid is passed.
     */
    public static String getProcessName(int pid) {
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        BufferedReader cmdlineReader = null;
        // This local builder hides the static field of the same name, hence the class-qualified
        // writes below.
        StringBuilder processName = new StringBuilder();
        int c;
        try {
            cmdlineReader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + pid + "/" + "cmdline"), "iso-8859-1"));
            // read gives 0 for a NUL char and -1 at end of file, so the > 0 test stops at either.
            while ((c = cmdlineReader.read()) > 0) {
                processName.append((char) c);
            }
            CommonUtil.processName = processName.toString();
        } catch (Throwable e) {
            CommonUtil.processName = String.valueOf(pid);
        } finally {
            logDebug("CommonUtil", "processName: " + CommonUtil.processName + " pid: " + pid);
            if (cmdlineReader != null) {
                try {
                    cmdlineReader.close();
                } catch (Throwable e) {
                    // ignored
                }
            }
        }

        return CommonUtil.processName;
    }

    public static String getOsVersion() {
        String release = Build.VERSION.RELEASE;
        if (QHStatAgent.isLoggingEnabled()) {
            logDebug("android_osVersion", "OsVersion".concat(String.valueOf(release)));
        }
        return release;
    }

    /**
     * Cached Android ID; null or empty counts as not cached, so getAndroidId asks again next time.
     */
    private static String androidId = "";

    public static String getDeviceId(Context context) {
        return resolveDeviceId(context);
    }

    /**
     * Returns the id stored through GlobalConfig.setM2 when present. Otherwise it joins the device
     * id, Android ID and serial in that order, hashes the result with Md5Util.md5 (parts "a", "b",
     * "c" hash "abc"), stores it and records the inputs through Bootstrap.saveRecord. Building it
     * can block, since getImei may sleep off the main thread.
     */
    private static String resolveDeviceId(Context context) {
        try {
            String cacheImei2 = GlobalConfig.getM2(context);
            if (!TextUtils.isEmpty(cacheImei2)) {
                return cacheImei2;
            }
            String imei1 = getImei(context);
            String androidId1 = getAndroidId();
            String serialNumber = getSerialNumber();
            String sImei2 = imei1 + androidId1 + serialNumber;
            sImei2 = Md5Util.md5(sImei2);
            String debugInfo = "imei=" + imei1 + ", androidId=" + androidId1 + ", serialNo=" + serialNumber + ", sImei2=" + sImei2;
            logDebug("getIMEI2", debugInfo);

            // Stored before returning so later calls take the early return above and get the same
            // id.
            GlobalConfig.setM2(context, sImei2);

            Bootstrap.saveRecord("QH_SDK_M2", context, "M2_Info", debugInfo, false);

            return sImei2;
        } catch (Throwable e) {
            logError("CommonUtil", "", e);
        }
        return "";
    }

    /**
     * Polls getLdDeviceId until it gives non-null. Off the main thread it sleeps 2000 ms after
     * each miss and stops after timeout + 1 attempts, with timeout the configured value halved by
     * integer division: a configured 10 gives timeout 5, up to 6 attempts and 6 sleeps, about 12
     * s. On the main thread, or when timeout is 0 or less (a configured 1 gives 0), it makes one
     * attempt with no sleep.
     */
    private static String getImei(Context context) {
        String imei = null;
        int timeout = QHConfig.getImeiTimeout()/2;
        int count = 0;
        int interval = 2000;

        boolean isUIThread = Looper.myLooper() == Looper.getMainLooper();
        CommonUtil.logDebug("CommonUtil", "isUIThread=" + isUIThread);
        do {
            imei = getLdDeviceId(context);
            count++;

            if (imei == null && timeout > 0 && !isUIThread) {
                try {
                    Thread.sleep(interval);
                } catch (Throwable e) {
                    // ignored
                }
            }

        } while (imei == null && count <= timeout && !isUIThread);

        return imei == null ? "" : imei;
    }

    public static String getLdDeviceId(Context context) {
        // Safe mode gives null without calling LDSdk; getImei then counts it as a miss and, off
        // the main thread, retries until its attempts run out.
        if (QHConfig.isSafeModel(context)) {
            return null;
        }
        String qid = null;
        try {
            qid = LDSdk.getDeviceId();
        } catch (Throwable e) {
            CommonUtil.logWarn("CommonUtil", "getDeviceId", e);
        }

        return qid;
    }

    /**
     * A null serial or a thrown Exception gives "".
     */
    private static String getSerialNumber() {
        String serialnumber = "";
        try {
            serialnumber = LDSdk.getSerial();
        } catch (Exception e) {
            CommonUtil.logWarn("CommonUtil", "getDeviceSerial", e);
        }
        return serialnumber == null ? "" : serialnumber;
    }

    /**
     * Returns the cached value when non-empty; when LDSdk yields null it returns a fixed string
     * instead, and because null counts as empty the lookup is repeated on the next call.
     */
    public static String getAndroidId() {
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }

        try {
            androidId = LDSdk.getAndroidId();
        } catch (Exception ex) {
            CommonUtil.logError("CommonUtil", "getAndroidId", ex);
        }

        if (androidId == null) {
            return "0000000000000000";
        }
        return androidId;
    }

    /**
     * Returns the words after the first two whitespace-separated tokens of the first line of
     * /proc/cpuinfo, joined by single spaces: "Processor\t: ARMv7 Processor rev 1 (v7l)" gives
     * "ARMv7 Processor rev 1 (v7l)". An empty file gives "". What the first line holds depends on
     * the kernel, so some devices yield only a processor number.
     */
    public static String getCpuInfo() {
        String[] info = {"", ""};
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader("/proc/cpuinfo");
            br = new BufferedReader(fr, 8192);
            String line;
            if ((line = br.readLine()) != null) {
                String[] n = line.split("\\s+");
                for (int i = 2; i < n.length; i++) {
                    info[0] = info[0] + n[i] + " ";
                }
                // A missing second line, or one with fewer than three tokens, throws here, and the
                // catch still returns the first-line text already gathered.
                n = br.readLine().split("\\s+");
                info[1] = info[1] + n[2];
                br.close();
                return info[0].trim();
            }
        } catch (Throwable t) {
            logError("CommonUtil", "", t);
            return info[0].trim();
        } finally {
            closeQuietly(br);
            closeQuietly(fr);
        }
        return "";
    }

    /**
     * Joins the current time in milliseconds and the counter with no separator: time 1000 and
     * counter 12 give "100012", and the counter becomes 13.
     */
    public static String nextSequenceId() {
        return String.valueOf(System.currentTimeMillis()) + String.valueOf(sequence++);
    }

    /**
     * Reads local_report_policy through getLongConfig with a default of 1, then narrows the long
     * to int.
     */
    public static int getLocalReportPolicy(Context context) {
        return (int) getLongConfig(context, "local_report_policy", 1L);
    }

    public static String getStackTraceText(Throwable t) {
        try {
            return Log.getStackTraceString(t);
        } catch (Throwable e) {
            logError("CommonUtil", "getErrorInfo", e);
        }
        return "";
    }

    /**
     * Returns the label only when it is a String; a label of another CharSequence type, or any
     * lookup failure, gives "".
     */
    public static String getAppName(Context context) {
        try {
            if (packageManager == null) {
                packageManager = context.getPackageManager();
            }
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            CharSequence label = packageManager.getApplicationLabel(applicationInfo);
            return (String) label;
        } catch (Throwable e) {
            logError("CommonUtil", "AppName", e);
            return "";
        }
    }

    /**
     * Loads packageInfo itself when still null; a null or empty versionName gives "".
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            if (packageInfo == null) {
                packageManager = context.getPackageManager();
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            }
            versionName = packageInfo.versionName;
            if (versionName != null && versionName.length() > 0) {
                return versionName;
            }
        } catch (Throwable e) {
            logError("CommonUtil", "VersionInfo", e);
        }
        return "";
    }

    /**
     * A null context or a failed lookup gives 0; otherwise the cached packageInfo supplies the
     * code.
     */
    public static int getVersionCode(Context context) {
        if (context == null) {
            return 0;
        }
        int versionCode = 0;
        try {
            if (packageInfo == null) {
                packageManager = context.getPackageManager();
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            }
            versionCode = packageInfo.versionCode;
        } catch (Throwable e) {
            logError("CommonUtil", "getVersionCode", e);
        }
        return versionCode;
    }

    /**
     * Writes only when QHStatAgent logging is on. Tags gain the "QHStatAgent_" prefix unless they
     * already start with "QHStatAgent", so "CommonUtil" becomes "QHStatAgent_CommonUtil", and the
     * message is prefixed with the calling thread id in parentheses. Any failure, such as a null
     * tag, is swallowed.
     */
    public static void logDebug(String tag, String message) {
        try {
            if (QHStatAgent.isLoggingEnabled()) {
                if (!tag.startsWith("QHStatAgent")) {
                    tag = "QHStatAgent_".concat(String.valueOf(tag));
                }
                Log.d(tag, "(" + Thread.currentThread().getId() + ") " + message);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Same enable check and tag rule as logDebug; the message gets a fixed build label in front
     * and is logged at warning level with the throwable.
     */
    public static void logWarn(String tag, String message, Throwable t) {
        if (!QHStatAgent.isLoggingEnabled()) {
            return;
        }
        try {
            if (!tag.startsWith("QHStatAgent")) {
                tag = "QHStatAgent_".concat(String.valueOf(tag));
            }
            Log.w(tag, "2.17.1_1aaf24f5 ".concat(String.valueOf(message)), t);
        } catch (Throwable e) {
        }
    }

    /**
     * Error-level counterpart of logWarn, with the same tag prefix and message label.
     */
    public static void logError(String tag, String message, Throwable t) {
        if (!QHStatAgent.isLoggingEnabled()) {
            return;
        }
        try {
            if (!tag.startsWith("QHStatAgent")) {
                tag = "QHStatAgent_".concat(String.valueOf(tag));
            }
            Log.e(tag, "2.17.1_1aaf24f5 ".concat(String.valueOf(message)), t);
        } catch (Throwable e) {
        }
    }

    /**
     * As logError, but with no throwable attached.
     */
    public static void logErrorMessage(String tag, String message) {
        if (!QHStatAgent.isLoggingEnabled()) {
            return;
        }
        try {
            if (!tag.startsWith("QHStatAgent")) {
                tag = "QHStatAgent_".concat(String.valueOf(tag));
            }
            Log.e(tag, "2.17.1_1aaf24f5 ".concat(String.valueOf(message)));
        } catch (Throwable e) {
        }
    }

    /**
     * Accepts null and discards close failures, so it fits finally blocks where a close error must
     * not replace the real outcome.
     */
    public static void closeQuietly(Closeable toClose) {
        try {
            if (toClose != null) {
                toClose.close();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Checks manual mode, then safe mode, then recorder mode; the first that is on ends the call
     * with only a debug log, so no timer starts. A failure while scheduling is reported through
     * QHStatAgent.onError only when bit 2 of the feedback flags is set.
     */
    public static void startReport(Context context, boolean startImmediately) {
        try {
            if (QHConfig.isManualMode(context)) {
                logDebug("isManualMode", "true");
                return;
            } else if (QHConfig.isSafeModel(context)) {
                logDebug("isSafeMode", "true");
                return;
            } else if (QHConfig.isRecorderMode()) {
                logDebug("isRecorderMode", "true");
                return;
            } else {
                logDebug("isManualMode", "false");
                scheduleUpload(context, startImmediately);
            }
        } catch (Throwable e) {
            if (isFlagSet(GlobalConfig.getFeedback(), 2)) {
                String error = CommonUtil.getStackTraceText(e);
                QHStatAgent.onError(context, error, "dcsdk");
            }
        }
    }

    /**
     * With startImmediately the timer uploads at once; otherwise it starts with the delay from
     * getReportToSleepTimes. AdvertScheduler.schedule runs in both cases, but is skipped if the
     * timer call throws.
     */
    public static void scheduleUpload(Context context, boolean startImmediately) {
        try {
            if (startImmediately) {
                logDebug("QHStatAgent", "immediately");
                UploadTimer.getInstance(context).upload();
            } else {
                long value = GlobalConfig.getReportToSleepTimes(context);
                UploadTimer.getInstance(context).start(value);
            }
            AdvertScheduler.schedule();
        } catch (Throwable e) {
            if (isFlagSet(GlobalConfig.getFeedback(), 2)) {
                String error = CommonUtil.getStackTraceText(e);
                QHStatAgent.onError(context, error, "dcsdk");
            }
        }
    }

    /**
     * Only stops the UploadTimer for this context; no events are written or sent here.
     */
    public static void flushEvents(Context context) {
        UploadTimer.getInstance(context).stop();
    }

    /**
     * Tests one bit of number: for 5 (binary 101) and flagName 2, 5 & 4 = 4 > 0, so true; flagName
     * 1 gives 0, so false. Positions above 63 return false, and since the test is > 0, bit 63,
     * whose mask is negative, never reports true.
     */
    public static boolean isFlagSet(long number, int flagName) {
        logDebug("CommonUtil", "getFlag: number: " + number + " falgName: " + flagName);
        if (flagName > 63) return false;
        return ((number & (1L << flagName)) > 0);
    }

    /**
     * Decodes as UTF-8, falling back to the platform charset if that throws; stringToUtf8Bytes
     * mirrors this when encoding.
     */
    public static String bytesToUtf8String(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (Throwable t) {
            return new String(bytes);
        }
    }

    public static byte[] stringToUtf8Bytes(String string) {
        try {
            return string.getBytes("UTF-8");
        } catch (Throwable t) {
            return string.getBytes();
        }
    }

    /**
     * Returns the available-memory figure in bytes from ActivityManager, or -1 when the lookup
     * throws.
     */
    public static long getAvailableMemory(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            return mi.availMem;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Sends the request at once through the HttpBufferedProvider from QHConfig with form-encoded
     * headers, and returns an HttpURLConnection wrapper over the buffered response. Any failure,
     * including a null method or provider, is rethrown unchecked through sneakyThrow.
     */
    public static HttpURLConnection openConnection(String endpoint, String method, String content, String charset) {
        try {
            CommonUtil.logDebug("CommonUtil", "makeConnection: path: " + endpoint + " method: " + method + " data: " + content + " charset: " + charset);
            HttpBufferedResponse resp = null;
            HttpBufferedProvider customHttpClient = QHConfig.getNetworkProvider();

            Map<String, String> requestHeaders = new HashMap<String, String>();
            requestHeaders.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            // The User-Agent carries a random number from 0 to 99, such as "dcsdk(r:42)", drawn
            // anew for each request.
            requestHeaders.put("User-Agent", String.format(Locale.getDefault(), "dcsdk(r:%d)", new Random().nextInt(100)));

            // POST sends content in the platform charset; the charset argument is only logged. Any
            // method other than POST or GET sends nothing and wraps a null response.
            if (method.equalsIgnoreCase("POST")) {
                resp = customHttpClient.doPost(endpoint, requestHeaders, content.getBytes());
            } else if (method.equalsIgnoreCase("GET")) {
                resp = customHttpClient.doGet(endpoint, requestHeaders);
            }

            // The provider has already fetched the response; BufferedHttpConnection returns it
            // through the HttpURLConnection type the caller expects.
            return new BufferedHttpConnection(new URL(endpoint), resp);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Drains the stream in 5 KiB chunks and decodes it with charSet; a null stream or any failure,
     * an unknown charset name included, gives null. The input stream is left open for the caller
     * to close.
     */
    public static String readStream(InputStream is, String charSet) {

        if (is == null) {
            return null;
        }

        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[5 * 1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            return byteArrayOutputStream.toString(charSet);
        } catch (Throwable t) {
            return null;
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Finds the run of frames for callerClass.callerMethod and sets index to the first frame past
     * it, then judges the frames beyond. For a trace [X.m, MyService.onStartCommand, ...] with X.m
     * as caller, index becomes 1, and since MyService is a Service subclass the result is true. A
     * null trace, no match, or a match only at the last frame leaves index 0 and returns false.
     */
    public static boolean isCalledFromService(StackTraceElement[] stackTrace, String callerClass, String callerMethod) {
        try {
            int index = 0;
            if (stackTrace != null) {
                boolean isCaller = false;
                boolean leftCaller = false;
                for (int i = 0; i < stackTrace.length; i++) {
                    StackTraceElement re = stackTrace[i];
                    if (isCaller) {
                        index = i;
                    }
                    if (re.getClassName().equals(callerClass) && re.getMethodName().equals(callerMethod)) {
                        isCaller = true;
                    } else if (index > 0) {
                        leftCaller = true;
                        break;
                    }
                }
                // the index only counts when a frame after the caller frames was reached
                if (!leftCaller) {
                    index = 0;
                }
            }
            if (index == 0) {
                return false;
            }
            // Walks outward: the first frame in an "android." package or whose class is an
            // Activity ends with false, the first Service subclass ends with true, and a class
            // that cannot be loaded ends through the catch with false.
            for (int i = index; i < stackTrace.length; i++) {
                StackTraceElement re = stackTrace[i];
                if (re.getClassName().startsWith("android.")) {
                    return false;
                }
                if (Activity.class.isAssignableFrom(Class.forName(re.getClassName()))) {
                    return false;
                }
                if (Service.class.isAssignableFrom(Class.forName(re.getClassName()))) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Queues a merge of jsonObject into the JSON in the QH_SDK_superProperties file under the base
     * path, run on the AdvEventUploader executor; the call returns before the file changes, and
     * the caller's object is read when the task runs. The named file lock is held across read,
     * merge and write so other code taking the same lock cannot interleave and drop keys.
     */
    public static void setSuperProperties(final Context context, final JSONObject jsonObject, final boolean keepExisting) {
        BaseTask job = new BaseTask(false) {
            @Override
            public void runTask() {

                FileLock lock = null;
                try {
                    lock = FileLock.obtain(context, "superProperties");
                    lock.lock();
                    // Missing or empty content starts from an empty object; content that does not
                    // parse throws into the catch, and the file is left as it was.
                    String superJsonString = FileStore.readFileContent(FileStore.getBasePath(context) + "QH_SDK_superProperties");
                    JSONObject originalJson;
                    if (TextUtils.isEmpty(superJsonString)) {
                        originalJson = new JSONObject();
                    } else {
                        originalJson = new JSONObject(superJsonString);
                    }

                    // With keepExisting false incoming values overwrite; with true only absent
                    // keys are added. Stored {"a":1} and incoming {"a":2,"b":3} give {"a":2,"b":3}
                    // or {"a":1,"b":3} respectively.
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (!keepExisting) {
                            originalJson.put(key, jsonObject.get(key));
                        } else {
                            if (!originalJson.has(key)) {
                                originalJson.put(key, jsonObject.get(key));
                            }
                        }
                    }
                    FileStore.writeFile(FileStore.getBasePath(context) + "QH_SDK_superProperties", originalJson.toString());
                } catch (Throwable t) {
                    logError("CommonUtil", "setSuperProperties", t);
                } finally {
                    // Unlock comes before close, and both run even after a failed merge, so an
                    // error does not keep the lock held.
                    if (lock != null) {
                        try {
                            lock.unlock();
                            lock.close();
                        } catch (Throwable t) {
                            logError("CommonUtil", "fileLock unlock or close error", t);
                        }
                    }
                }
            }
        };
        AdvEventUploader.getExecutor(context).execute(job);
    }

    /**
     * Passes the default to Bootstrap.getLong and also returns it when that call throws.
     */
    public static long getLongConfig(Context context, String key, long defaultValue) {
        try {
            return Bootstrap.getLong(context, key, defaultValue);
        } catch (Throwable e) {
            CommonUtil.logError("CommonUtil", "", e);
        }
        return defaultValue;
    }

    /**
     * Hashes the first signing certificate with MD5 and returns 32 lowercase hex chars; no
     * signatures or any failure gives "".
     */
    public static String getAppSignatureMd5(Context context) {
        try {
            PackageInfo packageinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageinfo.signatures;
            if (signatures.length <= 0) {
                return "";
            }
            Signature signature = signatures[0];
            byte[] bs_signature = signature.toByteArray();
            byte[] sum = MessageDigest.getInstance("MD5").digest(bs_signature);
            return bytesToHex(sum);
        } catch (Exception e) {
            logError("CommonUtil", "", e);
            return "";
        }
    }

    private final static char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Maps each byte to two digits from the table, high nibble first, then lowercases: byte 0xAB
     * (-85 as a Java byte) gives v = 171, digits 'A' (171 >>> 4 = 10) and 'B' (171 & 0x0F = 11),
     * so "ab". The & 0xFF keeps a negative byte from sign-extending into a bad table index.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars).toLowerCase();
    }

    /**
     * No core threads, at most one thread and an unbounded queue: the queue never rejects, so
     * tasks run one at a time in submission order on a single worker that exits after 60 ms idle
     * and is started again by the next submit.
     */
    public static ExecutorService createExecutor() {
        return new ThreadPoolExecutor(0, 1, 60, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Runs on the AdvEventUploader executor: saves the tag in SettingsStore, then sets the "tag"
     * header for the app key as loaded on that thread; the call returns before either write
     * happens.
     */
    public static void setTag(final Context context, final String tag) {
        BaseTask job = new BaseTask(true) {
            @Override
            public void runTask() {
                SettingsStore.putString(context, "tag", tag);
                HeaderManager.setHeaderValue(context, loadAppKey(context), "tag", tag);
            }
        };
        AdvEventUploader.getExecutor(context).execute(job);
    }

    /**
     * Same pattern as setTag for an int value stored under the caller's key, queued on the same
     * executor.
     */
    public static void setIntTag(final Context context, final String key, final int value) {
        BaseTask job = new BaseTask(true) {
            @Override
            public void runTask() {
                SettingsStore.putInt(context, key, value);
                HeaderManager.setTag(context, key, value);
            }
        };
        AdvEventUploader.getExecutor(context).execute(job);
    }

    /**
     * Broadcasts an Intent whose action is the channel string. The int "key" extra is added only
     * for positive keys, so receivers find it missing for 0 or below, while "value" is always put,
     * even when null.
     */
    public static void sendBroadcast(Context context, String channel, int key, String value) {
        Intent intent = new Intent(channel);
        if (key > 0) {
            intent.putExtra("key", key);
        }
        intent.putExtra("value", value);
        context.sendBroadcast(intent);
    }

    /**
     * Checks the manifest's requested permissions, not whether they are granted. An app that
     * requests none has a null list, which throws inside the try and yields false.
     */
    public static boolean hasRequestedPermission(Context context, String permStr) {
        try {
            if (packageManager == null) {
                packageManager = context.getPackageManager();
            }
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String permissions[] = info.requestedPermissions;

            for (String perm : permissions) {
                if (permStr.equals(perm)) {
                    return true;
                }
            }
        } catch (Throwable e) {
            logError("CommonUtil", "checkPermission", e);
        }
        return false;
    }

    /**
     * Runs logcat once in dump mode (-d, so it exits after printing the current buffer) in
     * threadtime format and keeps only the last 30 * 1024 chars. On failure it returns whatever
     * was read followed by an error marker line; the process streams are closed in every case.
     */
    public static String dumpLogcat() {
        String[] argv = new String[]{"logcat", "-d", "-v", "threadtime"};
        java.lang.Process process = null;
        StringBuilder buf = new StringBuilder();
        try {
            process = Runtime.getRuntime().exec(argv);
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                buf.append(line).append("\n");
                // Trimming from the front keeps the newest lines: an append that brings the buffer
                // to 30800 chars deletes the first 80, leaving exactly 30720.
                if (buf.length() > 30 * 1024) {
                    buf.delete(0, buf.length() - 30 * 1024);
                }
            }

            return buf.toString();
        } catch (Throwable e) {

        } finally {
            if (process != null) {
                CommonUtil.closeQuietly(process.getOutputStream());
                CommonUtil.closeQuietly(process.getInputStream());
                CommonUtil.closeQuietly(process.getErrorStream());
            }
        }
        return buf.append("\n[error:").append(argv.toString()).append("]").toString();
    }

    /**
     * Returns 1 when the named class can be loaded in this runtime and 0 otherwise; any Throwable
     * from the lookup counts as 0.
     */
    public static int isHarmonyOs() {
        try {
            Class.forName("ohos.utils.system.SystemCapability");
            return 1;
        } catch (Throwable e) {
        }
        return 0;
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is checked at run time and the
        // throwable leaves unchanged; callers let T infer as RuntimeException, and the return type
        // lets them write throw sneakyThrow(e) so the compiler sees the branch end.
        throw (T) thrown;
    }

    // The names the older copy of this SDK (cache.json ReportStorage) calls these members by
    public static void debug(String tag, String message) {
        logDebug(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        logError(tag, message, t);
    }

    public static String bytesToString(byte[] bytes) {
        return bytesToUtf8String(bytes);
    }

    /**
     * encode and encodeToBytes give gzip plus Base64 as text or bytes, and decode reverses either
     * once its input is in bytes.
     */
    public static String encode(String text) {
        return compressString(text);
    }

    public static byte[] encodeToBytes(String text) {
        return compressToBase64(text);
    }

    public static String decode(byte[] bytes) {
        return decompressFromBase64(bytes);
    }
}
