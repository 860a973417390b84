/*
 * Exercises how CloudUtils reads the cloud-gaming info files under /sdcard/hmcp-apkinfos and how
 * EmulatorDetector checks the environment. Each test writes the files it needs through write().
 * enc() encrypts fields the way a 1.1.0 info file holds them, and dec() decrypts the payloads
 * CloudUtils produces so their JSON can be checked. setUp records whether /sdcard and the avatar
 * marker's directory already existed, so tearDown removes only what the test created. Both setUp
 * and tearDown reset EmulatorDetector's two state fields, so a detection result cannot carry over
 * from one check to the next.
 */
package com.qihoo.gamecenter.sdk.common.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.testsupport.Containers;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** The Haima cloud-gaming files (under /sdcard/hmcp-apkinfos, as on the device) and the environment checks. */
@RunWith(RobolectricTestRunner.class)
public class CloudEnvironmentTest {
    private static final File SDCARD = new File("/sdcard");
    /**
     * Holds "<package>.info", "<package>-cid" and per-bid folders with the ext JSON files.
     */
    private static final File INFOS = new File(SDCARD, "hmcp-apkinfos");
    private static final File AVATAR_MARK = new File("system/avatar-info"); // the code's relative path

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final String pkg = ctx.getPackageName();
    private boolean madeSdcard;
    private boolean madeSystemDir;
    /**
     * A real temporary file passed wherever a marker path is checked. Appending ".missing" to its
     * path gives one that does not exist.
     */
    private File cloudMark;

    @Before
    public void setUp() throws Exception {
        // Both flags must be read before the directories are created. Otherwise the test's own
        // directories would count as pre-existing and be left behind.
        madeSdcard = !SDCARD.exists();
        madeSystemDir = !AVATAR_MARK.getParentFile().exists();
        INFOS.mkdirs();
        cloudMark = File.createTempFile("hmcp-info", "");
        resetDetector();
    }

    @After
    public void tearDown() {
        delete(madeSdcard ? SDCARD : INFOS);
        delete(madeSystemDir ? AVATAR_MARK.getParentFile() : AVATAR_MARK);
        cloudMark.delete();
        resetDetector();
        Containers.closeAll();
    }

    private static void resetDetector() {
        // Writes the private static fields by name through reflection, so renaming them in
        // EmulatorDetector makes every test here fail.
        ReflectionHelpers.setStaticField(EmulatorDetector.class, "avatarState", 0);
        ReflectionHelpers.setStaticField(EmulatorDetector.class, "emulatorState", 0);
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. listFiles returns
     * null for a plain file or a missing path, which ends the recursion.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    private static void write(File f, String text) throws Exception {
        // Creates missing parents first, e.g. the "bid7" folder that holds the ext JSON.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The key bytes serve as both the DES key and the CBC IV, so the key string must be eight
     * bytes in UTF-8. For example, "k3ySecr8" has eight characters.
     */
    private static Cipher des(int mode, String key) throws Exception {
        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        c.init(mode, new SecretKeySpec(k, "DES"), new IvParameterSpec(k));
        return c;
    }

    /** As the Haima side writes the fields of a 1.1.0 info file: DES, then Base64 once. */
    private static String enc(String plain) throws Exception {
        return Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, "<DECKEY>").doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private static String dec(String payload, String key) throws Exception {
        // The MIME decoder skips line breaks in the Base64 text, which the basic decoder would
        // reject.
        return new String(des(Cipher.DECRYPT_MODE, key).doFinal(Base64.getMimeDecoder().decode(payload)), StandardCharsets.UTF_8);
    }

    @Test
    public void encryptedLoginInfoGivesIdsMessageUrlAndPayloads() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QHConfig.setSafeMode(true); // the host keeps analytics on the device
        SdkCore.init(activity); // OkHttpExecuter (the URL's md5) works from the SDK's start
        // Set because the message URL ends with the MD5 of this id, computed below.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // token, channelid, secretkey and bid are encrypted, while from and payaction stay plain.
        // The getters below return both kinds as plain text.
        write(new File(INFOS, pkg + ".info"), new JSONObject().put("version", "1.1.0").put("token", enc("tok-1"))
                .put("channelid", enc("ch9")).put("secretkey", enc("k3ySecr8")).put("bid", enc("bid7"))
                .put("from", "hm").put("payaction", "1").toString());
        // Only the first comma-separated value, "cid42", becomes the cid.
        write(new File(INFOS, pkg + "-cid"), "cid42,other\n");
        // The ext file is found by bid folder and cid name. Its baseUrl is the start of the
        // message URL.
        write(new File(INFOS, "bid7/cid42-ext.json"), "{\"baseUrl\":\"https://hmy.example\"}");

        CloudUtils.LoginInfo info = CloudUtils.getHmyLoginInfo(ctx);
        assertEquals("tok-1", info.token);
        assertEquals("hm", info.from);
        assertEquals("bid7", CloudUtils.getHmyBid(ctx));
        assertEquals("ch9", CloudUtils.getHmyChannelId(ctx));
        assertEquals("k3ySecr8", CloudUtils.getHmySecretKey(ctx));
        assertEquals("1.1.0", CloudUtils.getHmyVersion(ctx));
        assertEquals("cid42", CloudUtils.getHmyCid(ctx));
        // Lowercase hex MD5 padded to 32 digits, since BigInteger drops leading zero digits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("a1b2c3d4".getBytes())));
        // Built as baseUrl + "/messageService/send/" + bid + "/" + cid + "/" + md5.
        assertEquals("https://hmy.example/messageService/send/bid7/cid42/" + md5, CloudUtils.getHmyBaseUrl(ctx));
        // payaction "1" with an existing marker file gives 1.
        assertEquals(1, CloudUtils.checkPayAction(ctx, true, cloudMark.getPath()));

        // The payloads are encrypted with the info file's secret key, so they decrypt with
        // "k3ySecr8".
        JSONObject pay = new JSONObject(dec(CloudUtils.getPayHeartbeatPayload(ctx), "k3ySecr8"));
        assertEquals(1, pay.getJSONObject("phone_assistant").getInt("pay"));
        assertEquals(pkg, pay.getJSONObject("gameinfo").getString("g_pkgname"));
        assertEquals(NetworkUtils.getM2(ctx), pay.getJSONObject("otherinfo").getString("o_m2"));
        // The activity heartbeat carries SDK version 772 and, unlike the pay heartbeat, no
        // phone_assistant block.
        JSONObject beat = new JSONObject(dec(CloudUtils.getHeartbeatPayload(activity), "k3ySecr8"));
        assertEquals("772", beat.getJSONObject("gameinfo").getString("g_sdkver"));
        assertFalse(beat.has("phone_assistant"));
        assertEquals("phone=138", dec(CloudUtils.encryptForHmy(ctx, "phone=138"), "k3ySecr8"));
        // Round trip through the string helpers with the same key must give the input back.
        assertEquals("phone=138", CloudUtils.desDecryptString(CloudUtils.desEncryptString("phone=138", "k3ySecr8"), "k3ySecr8"));
    }

    @Test
    public void plainInfoNoInfoAndNoCloud() throws Exception {
        // A 1.0.0 file holds plain fields. Its secretkey is empty, so encryption below falls back
        // to the default key.
        write(new File(INFOS, pkg + ".info"), "{\"version\":\"1.0.0\",\"payaction\":\"0\",\"secretkey\":\"\"}");
        // With no bid in the file, the default bid is returned.
        assertEquals("<DEFAULT_BID>", CloudUtils.getHmyBid(ctx));
        // payaction "0" gives 0 even with the marker present.
        assertEquals(0, CloudUtils.checkPayAction(ctx, true, cloudMark.getPath()));
        assertEquals("x=1", dec(CloudUtils.encryptForHmy(ctx, "x=1"), "<DESKEY>")); // no secret key: the default
        assertEquals("", CloudUtils.getHmyBaseUrl(ctx)); // no ext json

        // An unknown version makes the login info null.
        write(new File(INFOS, pkg + ".info"), "{\"version\":\"9.9.9\"}");
        assertNull(CloudUtils.getHmyLoginInfo(ctx));
        new File(INFOS, pkg + ".info").delete();
        // With no info file at all the bid is empty, not the default.
        assertEquals("", CloudUtils.getHmyBid(ctx));
        // With a marker path that does not exist, the result is -1.
        assertEquals(-1, CloudUtils.checkPayAction(ctx, true, cloudMark.getPath() + ".missing"));
        assertEquals(0, CloudUtils.checkPayAction(ctx, false, cloudMark.getPath())); // cloud, but no pay action
    }

    @Test
    public void environmentChecks() throws Exception {
        assertFalse(EmulatorDetector.isEmulator());
        resetDetector();
        // A hardware property value the detector counts as an emulator. The reset just before lets
        // the detector look again.
        ShadowSystemProperties.override("ro.boot.hardware", "ludashi");
        assertTrue(EmulatorDetector.isEmulator());

        // The marker file exists and the flag is true, so the result is true. The missing path
        // with false gives false. The cloud model name then gives true even without a marker.
        assertTrue(EmulatorDetector.isCloudEnvironment(cloudMark.getPath(), true));
        assertFalse(EmulatorDetector.isCloudEnvironment(cloudMark.getPath() + ".missing", false));
        ShadowBuild.setModel("haima_cloudplay_v2");
        assertTrue(EmulatorDetector.isCloudEnvironment(cloudMark.getPath() + ".missing", false));

        assertFalse(EmulatorDetector.hasCloudInfo(ctx));
        // The file goes to the path EmulatorDetector itself reports. An empty JSON object is
        // enough for hasCloudInfo.
        write(new File(EmulatorDetector.getCloudJsonPath(ctx)), "{}");
        assertTrue(EmulatorDetector.hasCloudInfo(ctx));

        assertFalse(EmulatorDetector.isAvatarEnvironment());
        resetDetector();
        // The relative marker path resolves against the working directory. madeSystemDir decides
        // whether tearDown removes the whole directory.
        write(AVATAR_MARK, "avatar");
        assertTrue(EmulatorDetector.isAvatarEnvironment());
        assertEquals("", CloudUtils.getPayHeartbeatPayload(ctx)); // no heartbeat in the avatar build
    }
}
