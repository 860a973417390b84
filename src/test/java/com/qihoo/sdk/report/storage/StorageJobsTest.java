/*
 * Tests the storage layer of the SDK under Robolectric. Tests cover how the device id is derived
 * and how it waits for an IMEI, header fields and tags, when two headers count as the same, and
 * HTTP connections and certificate pinning against StandInServer. They also cover config values,
 * the compression codec, the file and line-file helpers, FilePreferences, super properties,
 * session JSON, lock files and crash capture. Each test starts from ReportTestSupport.reset().
 * tearDown removes any CrashHandler a test installed through initPackageInfo or loadConfig, so it
 * does not outlive the test.
 */
package com.qihoo.sdk.report.storage;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent.DataUploadLevel;
import com.qihoo.sdk.report.ReportTestSupport;
import com.qihoo.sdk.report.persist.DataCache;
import com.qihoo.sdk.report.persist.ReportStore;
import com.qihoo.testsupport.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static com.qihoo.sdk.report.ReportTestSupport.KEY;
import static com.qihoo.testsupport.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {
    private Application app;

    @Before
    public void setUp() {
        app = ReportTestSupport.reset();
    }

    @After
    public void tearDown() {
        ReportTestSupport.uninstallCrashHandler();
    }

    @Test
    public void deviceIdIsTheMd5OfImeiAndroidIdAndSerialFromAndroid() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("866123456789012");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // Build.SERIAL is a static field, so it is set through reflection.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN42");

        // The expected id is the MD5 of the IMEI, the Android ID and the serial joined with no
        // separator, "866123456789012" + "a1b2c3d4" + "SN42", written as 32 hex characters.
        String expected = Md5Util.md5("866123456789012a1b2c3d4SN42");
        assertEquals(32, expected.length());
        assertEquals(expected, CommonUtil.getDeviceId(app));
        // GlobalConfig.getM2 returns the same id once getDeviceId has produced it.
        assertEquals("kept for later calls", expected, GlobalConfig.getM2(app));
    }

    @Test
    public void deviceIdWaitsUpToTheImeiTimeoutForAnImeiNotThereYet() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN42");
        // The timeout is set back to 0 in the finally block, so later tests do not wait for an
        // IMEI.
        QHConfig.setImeiTimeout(4);
        try {
            AtomicReference<String> id = new AtomicReference<>();
            // getDeviceId runs on its own thread so this thread can supply the IMEI while the call
            // is waiting.
            Thread t = new Thread(() -> id.set(CommonUtil.getDeviceId(app)));
            t.start();
            Thread.sleep(1000);
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("866123456789012");
            t.join();
            // The result includes the IMEI set one second later, so the call waited for it instead
            // of going on without one.
            assertEquals(Md5Util.md5("866123456789012a1b2c3d4SN42"), id.get());
        } finally {
            QHConfig.setImeiTimeout(0);
        }
    }

    @Test
    public void headerCarriesTheAllowedFieldsAndTheTagsSetLater() throws Exception {
        JSONObject header = HeaderManager.getHeader(app, KEY);
        assertEquals(KEY, header.getString("k"));
        assertEquals(app.getPackageName(), header.getString("pa"));
        assertEquals(CommonUtil.getDeviceId(app), header.getString("m2"));
        assertTrue("bit 0 allows the model", header.has("mo"));
        assertFalse("bit 3 is off by default: no board", header.has("bo"));

        CommonUtil.setTag(app, "vip");
        CommonUtil.setIntTag(app, "gold", 2);
        // The tags reach the header asynchronously, so await polls until the header shows them;
        // setIntTag at index 2 appears as header field "tag3" and as SettingsStore tag [2].
        assertTrue(await(() -> "gold".equals(HeaderManager.getHeader(app, KEY).optString("tag3"))));
        assertEquals("vip", HeaderManager.getHeader(app, KEY).getString("tag"));
        assertEquals("gold", SettingsStore.getTags(app)[2]);
        HeaderManager.refreshHeader(app);
        // After refreshHeader rebuilds the header, both tags are read back from storage.
        assertEquals("a new header reads both back", "vip", HeaderManager.getHeader(app, KEY).getString("tag"));
        assertEquals("gold", HeaderManager.getHeader(app, KEY).getString("tag3"));
    }

    @Test
    public void recordsShareALineOnlyUnderTheSameHeader() throws Exception {
        JSONObject a = HeaderManager.getHeader(app, KEY);
        JSONObject b = HeaderManager.getHeader(app, KEY);
        // The arguments are header, type, header, type: types 0 and 3 still match, while two typed
        // records, a different "vn" or "u", or a null header do not.
        assertTrue(HeaderManager.isSameHeader(a, 0, b, 3));
        assertFalse("two typed records", HeaderManager.isSameHeader(a, 1, b, 3));
        assertFalse(HeaderManager.isSameHeader(a, 0, new JSONObject(b.toString()).put("vn", "9.9"), 0));
        assertFalse(HeaderManager.isSameHeader(a, 0, new JSONObject(b.toString()).put("u", "other"), 0));
        assertFalse(HeaderManager.isSameHeader(a, 0, null, 0));
    }

    @Test
    public void connectionsRunThroughTheDefaultProvider() throws Exception {
        StandInServer.start();
        StandInServer.enqueue(new MockResponse().setBody("ok"));
        HttpURLConnection post = CommonUtil.openConnection(GlobalConfig.plogUrl, "POST", "a=1&b=2", "UTF-8");
        assertEquals(200, post.getResponseCode());
        assertEquals("ok", CommonUtil.readStream(post.getInputStream(), "UTF-8"));
        RecordedRequest request = StandInServer.takeRequest();
        assertEquals("POST /pstat/plog.php", request.getMethod() + " " + request.getPath());
        assertEquals("a=1&b=2", request.getBody().readUtf8());
        // Only the start is checked, so a charset parameter may follow the media type.
        assertTrue(request.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertTrue(request.getHeader("User-Agent").startsWith("dcsdk(r:"));

        StandInServer.enqueue(new MockResponse().setBody("g"));
        assertEquals(200, CommonUtil.openConnection(GlobalConfig.sdkHost + "/q", "GET", null, "UTF-8").getResponseCode());
        // The first six characters of the request line are the method and path, "GET /q".
        assertEquals("GET /q", StandInServer.takeRequest().getRequestLine().substring(0, 6));

        StandInServer.enqueue(new MockResponse().setResponseCode(404).setBody("no such page"));
        HttpURLConnection missing = CommonUtil.openConnection(GlobalConfig.sdkHost + "/none", "GET", null, "UTF-8");
        assertEquals(404, missing.getResponseCode());
        // On a 404 the body is read through getErrorStream rather than getInputStream.
        assertEquals("no such page", CommonUtil.readStream(missing.getErrorStream(), "UTF-8"));
    }

    @Test
    public void aPinnedCertificatePassesOnlyForTheHostsItNames() throws Exception {
        StandInServer.start();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // The trust store and its password come from the javax.net.ssl system properties.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            trust.load(in, password);
        }
        // The pin is the SHA-256 of the server certificate's DER encoding, given to QHConfig as
        // lowercase hex.
        byte[] pinned = MessageDigest.getInstance("SHA-256").digest(trust.getCertificate("stand-in").getEncoded());
        QHConfig.setSSLAuthCerts(Collections.singleton(CommonUtil.bytesToHex(pinned).toLowerCase()));
        try {
            StandInServer.enqueue(new MockResponse().setBody("ok"));
            assertEquals(200, CommonUtil.openConnection(GlobalConfig.plogUrl, "POST", "a=1", "UTF-8").getResponseCode());
            try {
                CommonUtil.openConnection("https://unnamed.example/q", "GET", null, "UTF-8");
                fail("the certificate does not name unnamed.example");
            } catch (Exception expected) {
                // Only the first, pinned request reached the server; the connection to the unnamed
                // host failed before sending anything.
                assertEquals(1, StandInServer.requestCount());
            }
        } finally {
            // The pins are cleared in finally so later tests connect without pinning.
            QHConfig.setSSLAuthCerts(Collections.<String>emptySet());
        }
    }

    @Test
    public void configCodecAndFiles() throws Exception {
        // A value stored in Bootstrap under "G2L5" becomes the L5 upload interval once loadConfig
        // runs; L1 keeps 86400.
        Bootstrap.setValue(app, "G2L5", 120L);
        GlobalConfig.loadConfig(app);
        assertEquals(120L, CommonUtil.getUploadInterval(app, DataUploadLevel.L5));
        assertEquals(86400L, GlobalConfig.getG2Interval(app, DataUploadLevel.L1));
        GlobalConfig.setMaxExceptionCount(app, 7);
        assertEquals("written to Bootstrap, read through SettingsStore", 7L, GlobalConfig.getMaxExceptionCount(app));

        String text = "{\"名\":\"值\",\"n\":1}";
        assertEquals(text, CommonUtil.decompressFromBase64(CommonUtil.compressToBase64(text)));
        assertEquals(text, CommonUtil.decompressFromBase64(CommonUtil.compressString(text).getBytes()));
        // Input that is not gzip decodes to an empty string rather than throwing.
        assertEquals("", CommonUtil.decompressFromBase64("not gzip".getBytes()));

        String dir = FileStore.getBasePath(app);
        assertTrue(FileStore.writeTextFile(dir + "a", "first line"));
        assertEquals("first line", FileStore.readTextFile(dir + "a"));
        // new char[2000] holds NUL characters, which become 2000 'x' characters, longer than the
        // first 1 KB.
        String longText = new String(new char[2000]).replace('\0', 'x');
        assertTrue(FileStore.writeTextFile(dir + "long", longText));
        assertEquals("past the first 1 KB", longText, FileStore.readTextFile(dir + "long"));
        assertTrue(FileStore.copyFile(dir + "a", dir + "b"));
        assertTrue(FileStore.appendFile(dir + "a", dir + "b"));
        // b is a copy of a with a's content appended, which gives the same line twice, each
        // followed by a newline.
        assertEquals("first line\nfirst line\n", FileStore.readFileContent(dir + "b"));

        LineFile lines = new LineFile(dir + "lines");
        lines.appendLine("one".getBytes());
        // reload follows each change before the next read or change; the lines go from one, to one
        // and two, to one and three, and then to just three once the first line is deleted.
        lines.reload();
        lines.appendLine("two".getBytes());
        lines.reload();
        lines.replaceLastLine("three".getBytes());
        lines.reload();
        assertEquals(2, lines.getLineCount());
        assertEquals("three", new String(lines.readLastLine()));
        assertTrue(lines.deleteFirstLine());
        lines.reload();
        assertEquals(1, lines.getLineCount());
        assertEquals("three", new String(lines.readLine(0)));
        lines.close();
    }

    @Test
    public void filePreferencesLoadEveryKindOfValueBack() {
        SharedPreferences prefs = FilePreferences.getInstance(app, "kinds");
        assertTrue(prefs.edit().putFloat("f", 1.5f).putFloat("scale", 2.0f).putStringSet("set", new HashSet<>(Arrays.asList("a", "b")))
                .putString("s", "text").putLong("l", 1L << 40).putBoolean("b", true).commit());
        // Clearing the cache of instances makes the second getInstance read every value back from
        // its file.
        ReflectionHelpers.setStaticField(FilePreferences.class, "sInstances", null);
        SharedPreferences loaded = FilePreferences.getInstance(app, "kinds");
        assertEquals(1.5f, loaded.getFloat("f", 0f), 0f);
        assertEquals(2.0f, loaded.getFloat("scale", 0f), 0f);
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), loaded.getStringSet("set", null));
        assertEquals("text", loaded.getString("s", null));
        assertEquals(1L << 40, loaded.getLong("l", 0L));
        assertTrue(loaded.getBoolean("b", false));

        loaded.edit().putString("s", "applied").apply();
        // A value given to apply can be read at once from the same instance.
        assertEquals("read right after apply", "applied", loaded.getString("s", null));
    }

    @Test
    public void superPropertiesMergeAndSessionsRoundTrip() throws Exception {
        String file = FileStore.getBasePath(app) + "QH_SDK_superProperties";
        CommonUtil.setSuperProperties(app, new JSONObject("{\"a\":1}"), false);
        CommonUtil.setSuperProperties(app, new JSONObject("{\"a\":2,\"b\":3}"), true);
        // The super properties are written asynchronously, so await polls until the file holds
        // "b".
        assertTrue(await(() -> FileStore.readFileContent(file).contains("\"b\"")));
        JSONObject props = new JSONObject(FileStore.readFileContent(file));
        // With keepExisting true, the second call adds b=3 but leaves a at 1.
        assertEquals("kept: keepExisting", 1, props.getInt("a"));
        assertEquals(3, props.getInt("b"));

        String json = "{\"session\":\"s9\",\"dntr\":10,\"uptr\":20,\"beginDntr\":1,\"beginUptr\":2,\"pauseTime\":5,"
                + "\"createTime\":3,\"terminateTime\":8,\"activity\":{\"Main\":4}}";
        // A full session JSON round-trips through SessionRecord; one with only a session id gets
        // an empty activity object.
        assertEquals(new JSONObject(json).toString(), new SessionRecord(app, json).toJson(true).toString());
        assertEquals("{}", new SessionRecord(app, "{\"session\":\"s9\"}").toJson(false).getJSONObject("activity").toString());
    }

    @Test
    public void lockFilesKeepOtherHoldersOut() throws Exception {
        FileLock held = FileLock.open(app, "report");
        assertTrue(held.tryLock());
        assertTrue(new java.io.File(GlobalConfig.getLockFile(app, "report")).getPath().contains("/lock/"));
        AtomicReference<Boolean> other = new AtomicReference<>();
        // While this thread holds the lock, acquire on another thread returns a lock that is not
        // held.
        Thread t = new Thread(() -> other.set(FileLock.acquire(app, "report").isLocked()));
        t.start();
        t.join();
        assertFalse(other.get());
        held.unlock();
        held.close();
        t = new Thread(() -> {
            FileLock lock = FileLock.obtain(app, "report");
            other.set(lock.tryLock());
            lock.release();
            lock.close();
        });
        t.start();
        t.join();
        // After unlock and close, another thread obtains the lock and tryLock succeeds.
        assertTrue(other.get());
    }

    @Test
    public void crashesAreStoredUpToTheDailyLimitAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicInteger handedOn = new AtomicInteger();
        // This handler only counts the crashes handed on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.incrementAndGet());
        try {
            // initPackageInfo installs the CrashHandler singleton as the default handler, keeping
            // the one set above as the next handler.
            CommonUtil.initPackageInfo(app);
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            assertSame(CrashHandler.getInstance(), installed);
            // A limit of 1 means only the first of the two crashes below is stored.
            GlobalConfig.setMaxExceptionCount(app, 1);

            installed.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            // handlingCrash is cleared between the calls so the second call is taken as a new
            // crash.
            ReflectionHelpers.setStaticField(CrashHandler.class, "handlingCrash", false);
            installed.uncaughtException(Thread.currentThread(), new IllegalStateException("again"));
            // Both crashes are passed on to the previous handler, even though only one is stored.
            assertEquals(2, handedOn.get());

            assertTrue(DataCache.isInitialized());
            ReportStore.getInstance().mergeReports();
            JSONObject sent = new JSONObject(ReportTestSupport.decode(ReportStore.getInstance().readReport(app)));
            JSONObject exceptions = sent.getJSONObject("exception");
            // The exceptions are grouped under a key; the first key's array holds the single
            // stored record.
            JSONObject record = exceptions.getJSONArray(exceptions.keys().next()).getJSONObject(0);
            assertEquals(1, exceptions.getJSONArray(exceptions.keys().next()).length());
            assertTrue(record.getString("content").contains("boom"));
            assertEquals("fatal", record.getString("level"));
            assertNotNull(sent.getJSONObject("header").getString("k"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
