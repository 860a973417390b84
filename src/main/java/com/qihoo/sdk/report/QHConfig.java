package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.storage.DefaultHttpBufferedProvider;

import java.util.Collection;
import java.util.HashSet;

/**
 * The SDK's switches, set by the host app.
 */
public final class QHConfig {
    private static String basePath = null;
    private static int imeiTimeout = 0;
    private static boolean safeMode = false;
    private static boolean manualMode = false;
    private static boolean recorderMode = false;
    private static boolean debugMode = false;
    private static boolean usePrivatePath = false;
    private static boolean fileNameUseAppkey = false;
    private static String groupName = "";
    private static boolean multiProcessMode = false;
    private static boolean enabledBackgroundUpload = false;
    private static boolean disableTimeTickTrigger = false;
    private static boolean adverActiveEnable = false;
    private static boolean autoCollectNativeCrash = false;
    private static String latitude = null;
    private static String longitude = null;
    private static final Collection<String> sslAuthCerts = new HashSet<String>();
    private static HttpBufferedProvider networkProvider;

    /** null: FileStore works out the path from the Context; otherwise a path ending in "/". */
    public static String getBasePath() {
        return basePath;
    }

    public static int getImeiTimeout() {
        return imeiTimeout;
    }

    public static boolean isSafeModel(Context context) {
        return safeMode;
    }

    public static boolean isManualMode(Context context) {
        return manualMode;
    }

    public static boolean isRecorderMode() {
        return recorderMode;
    }

    public static boolean isDebugMode(Context context) {
        return debugMode;
    }

    public static boolean isUsePrivatePath() {
        return usePrivatePath;
    }

    public static boolean isFileNameUseAppkey() {
        return fileNameUseAppkey;
    }

    public static String getGroupName() {
        return groupName == null ? "" : groupName;
    }

    public static boolean isMultiProcessMode() {
        return multiProcessMode;
    }

    public static boolean isEnabledBackgroundUpload() {
        return enabledBackgroundUpload;
    }

    public static boolean isDisableTimeTickTrigger() {
        return disableTimeTickTrigger;
    }

    public static boolean isAdverActiveEnable() {
        return adverActiveEnable;
    }

    /** Native (C/C++) crashes are caught and uploaded (NativeCrashModule) once the host turns this on. */
    public static boolean isAutoCollectNativeCrash() {
        return autoCollectNativeCrash;
    }

    public static void setAutoCollectNativeCrash(boolean enable) {
        autoCollectNativeCrash = enable;
    }

    public static String getLatitude() {
        return latitude;
    }

    public static String getLongitude() {
        return longitude;
    }

    /** Lower-case hex SHA-256 of the certificates the SDK's hosts are pinned to; empty: no pinning. */
    public static Collection<String> getSSLAuthCerts() {
        return sslAuthCerts;
    }

    /** The host's HTTP client when it set one, otherwise the SDK's own. */
    public static synchronized HttpBufferedProvider getNetworkProvider() {
        if (networkProvider == null) {
            networkProvider = new DefaultHttpBufferedProvider();
        }
        return networkProvider;
    }

    /** A path ending in "/" for the SDK's files; set before the SDK's start. */
    public static void setBasePath(String path) {
        basePath = path;
    }

    public static void setImeiTimeout(int timeout) {
        imeiTimeout = timeout;
    }

    /** On: no data leaves the device. */
    public static void setSafeMode(boolean on) {
        safeMode = on;
    }

    /** On: nothing is uploaded by the SDK's own timers. */
    public static void setManualMode(boolean on) {
        manualMode = on;
    }

    public static void setRecorderMode(boolean on) {
        recorderMode = on;
    }

    public static void setDebugMode(boolean on) {
        debugMode = on;
    }

    public static void setUsePrivatePath(boolean on) {
        usePrivatePath = on;
    }

    public static void setFileNameUseAppkey(boolean on) {
        fileNameUseAppkey = on;
    }

    public static void setGroupName(String name) {
        groupName = name;
    }

    public static void setMultiProcessMode(boolean on) {
        multiProcessMode = on;
    }

    public static void setEnabledBackgroundUpload(boolean on) {
        enabledBackgroundUpload = on;
    }

    public static void setDisableTimeTickTrigger(boolean on) {
        disableTimeTickTrigger = on;
    }

    /** On: ad events (AdvEventUploader) are sent. */
    public static void setAdverActiveEnable(boolean on) {
        adverActiveEnable = on;
    }

    public static void setLocation(String lat, String lon) {
        latitude = lat;
        longitude = lon;
    }

    /** Pins the SDK's hosts to these certificates (lower-case hex SHA-256). */
    public static void setSSLAuthCerts(Collection<String> certs) {
        sslAuthCerts.clear();
        sslAuthCerts.addAll(certs);
    }

    /** The host's HTTP client the SDK sends through; null: the SDK's own. */
    public static synchronized void setNetworkProvider(HttpBufferedProvider provider) {
        networkProvider = provider;
    }
}
