/*
 * Holds the helpers the SDK tests share. reset() is called first in each test: it waits for
 * earlier work, resets the statics of the storage, config, upload, watcher, advert and crash
 * classes, sets the app key and then runs GlobalConfig.init. The other helpers read what the SDK
 * writes or posts (content and decode), simulate a network change (switchNetwork) and remove the
 * crash handler that tests call in @After.
 */
package com.qihoo.sdk.report;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.cache.json.JsonFilePersister;
import com.qihoo.sdk.report.advert.AdvertScheduler;
import com.qihoo.sdk.report.advert.AdvEventUploader;
import com.qihoo.sdk.report.persist.DataCache;
import com.qihoo.sdk.report.persist.ReportStore;
import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.ConnectionMonitor;
import com.qihoo.sdk.report.storage.CrashHandler;
import com.qihoo.sdk.report.storage.FilePreferences;
import com.qihoo.sdk.report.storage.FileStore;
import com.qihoo.sdk.report.storage.GlobalConfig;
import com.qihoo.sdk.report.storage.HeaderManager;
import com.qihoo.sdk.report.timer.UploadTimer;
import com.qihoo.sdk.report.upload.AppStartManager;
import com.qihoo.sdk.report.upload.EventFlusher;
import com.qihoo.sdk.report.watcher.WatcherHandlerManager;
import com.qihoo.testsupport.StandInServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

/**
 * The analytics SDK keeps its state in statics while Robolectric gives each test new app folders: this
 * puts the SDK back to a fresh start (app key "testkey", room on the disk) before each test, once the work
 * earlier tests left under way is over, so nothing it reports lands in the fresh store.
 */
public final class ReportTestSupport {
    /**
     * The app key set by reset; tests expect it as the "p=" field of a post and as header field
     * "k".
     */
    public static final String KEY = "testkey";

    public static Application reset() {
        StandInServer.awaitEarlierWork();
        Application app = RuntimeEnvironment.getApplication();
        // Registers 100000 total, free and available blocks for "/", so any free-space check by
        // the SDK finds room.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        // Each of these statics goes back to null, false, an empty string or an empty map, so
        // nothing cached from the previous test's app folders or config is carried over.
        setStaticField(FileStore.class, "basePath", null);
        setStaticField(FileStore.class, "storagePath", null);
        setStaticField(FilePreferences.class, "sInstances", null);
        setStaticField(GlobalConfig.class, "initialized", false);
        setStaticField(GlobalConfig.class, "basePath", "");
        setStaticField(GlobalConfig.class, "lockPath", "");
        setStaticField(HeaderManager.class, "headerCache", new HashMap());
        setStaticField(CommonUtil.class, "packageManager", null);
        setStaticField(CommonUtil.class, "packageInfo", null);
        setStaticField(CommonUtil.class, "androidId", "");
        setStaticField(ReportStore.class, "instance", null);
        setStaticField(DataCache.class, "instance", null);
        setStaticField(EventFlusher.class, "context", null);
        setStaticField(EventFlusher.class, "useUpdateUrl", false);
        setStaticField(UploadTimer.class, "instance", null);
        setStaticField(AppStartManager.class, "sInit", false);
        setStaticField(AppStartManager.class, "sEs", null);
        setStaticField(ConnectionMonitor.class, "receiver", null);
        // The listener list keeps its object identity; only its contents are removed.
        ReflectionHelpers.<List>getStaticField(ConnectionMonitor.class, "listeners").clear();
        setStaticField(WatcherHandlerManager.class, "instance", null);
        setStaticField(WatcherHandlerManager.class, "appContext", null);
        setStaticField(WatcherHandlerManager.class, "tickMonitor", null);
        // These config switches are set explicitly, so a test that turned one on does not leak it
        // into the next.
        QHConfig.setAutoCollectNativeCrash(false);
        QHConfig.setGroupName("");
        // the older copy of this SDK (cache.json, crash, mysdk) keeps its own statics
        setStaticField(com.qihoo.cache.json.ReportStorage.class, "instance", null);
        setStaticField(com.qihoo.mysdk.report.storage.ReportEnv.class, "cacheDir", null);
        setStaticField(com.qihoo.mysdk.report.storage.ReportEnv.class, "storageDir", null);
        setStaticField(com.qihoo.crash.upload.AppStartManager.class, "started", false);
        setStaticField(com.qihoo.crash.upload.AppStartManager.class, "executor", null);
        setStaticField(com.qihoo.crash.upload.UploadClient.class, "useBackupUrl", false);
        setStaticField(AdvEventUploader.class, "executor", null);
        setStaticField(AdvertScheduler.class, "scheduled", false);
        setStaticField(CrashHandler.class, "instance", null);
        setStaticField(CrashHandler.class, "handlingCrash", false);
        QHConfig.setSafeMode(false);
        QHConfig.setManualMode(false);
        QHConfig.setDebugMode(false);
        QHConfig.setAdverActiveEnable(false);
        // The app key is set only after all the statics are cleared and before GlobalConfig.init,
        // so init runs on the fresh state with the key in place.
        CommonUtil.setAppKey(KEY);
        GlobalConfig.init(app);
        // A newly built persister replaces the static instance; the constructor is called through
        // reflection rather than with new.
        setStaticField(JsonFilePersister.class, "instance", ReflectionHelpers.callConstructor(JsonFilePersister.class));
        return app;
    }

    /** Puts back the crash handler that CommonUtil.initPackageInfo (reached by loadConfig) replaced. */
    public static void uninstallCrashHandler() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof CrashHandler) {
            // Puts back the handler that the CrashHandler kept in defaultHandler; any other
            // installed handler is left as it is.
            Thread.setDefaultUncaughtExceptionHandler(((CrashHandler) current).defaultHandler);
        }
    }

    /** The JSON a report post carries ("p=appkey&content=gzip+Base64 JSON"); the body is left unread. */
    public static JSONObject content(RecordedRequest request) throws Exception {
        String body = request.getBody().clone().readUtf8();
        // The body is passed as the failure message, so a wrong prefix shows what was actually
        // posted.
        assertTrue(body, body.startsWith("p=" + KEY + "&content="));
        // The 9 skips the length of "&content=", so "p=testkey&content=XYZ" hands "XYZ" to decode.
        return new JSONObject(decode(body.substring(body.indexOf("&content=") + 9).getBytes()));
    }

    /** The device is on a network of the type now: the connectivity broadcast is delivered. */
    public static void switchNetwork(Application app, int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The new network is reported as CONNECTED and available, with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Running the main looper's queue delivers the broadcast to registered receivers before
        // this method returns.
        shadowOf(app.getMainLooper()).idle();
    }

    /** The JSON of a line of the store (gzip + Base64). */
    public static String decode(byte[] line) {
        return CommonUtil.decompressFromBase64(line);
    }

    private ReportTestSupport() {
    }
}
