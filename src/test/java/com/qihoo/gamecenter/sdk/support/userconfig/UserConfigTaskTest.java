/*
 * Checks that UserConfigTask asks /mobile/user_config_v3 with the user's id, both session cookies
 * and an RSA-encrypted device block. It then turns the decrypted answer into a UserConfig and
 * stores the message and forum switches through BbsConfig. The server gives intervals in seconds,
 * while UserConfig and BbsConfig give them in milliseconds.
 */
package com.qihoo.gamecenter.sdk.support.userconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.http.HttpAsyncTask;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.support.config.BbsConfig;
import com.qihoo.gamecenter.sdk.support.userconfig.UserConfigTask.UserConfig;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserConfigTaskTest {
    @After
    public void tearDown() {
        Containers.closeAll();
    }

    @Test
    public void userConfigComesDecryptedAndFeedsTheForumAndMessageSettings() throws Exception {
        // Started before the SDK is set up, as in the other suites here.
        StandInServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QHConfig.setSafeMode(true); // the host keeps analytics on the device: no uploads among the requests
        SdkCore.init(activity);
        // The Q and T cookies reach the server unchanged as qcookie and tcookie, still
        // URL-encoded.
        CookieManager2.saveCookies(new String[]{"Q=u%3Dqid2001", "T=s%3Dtok"});
        final AtomicReference<String> seen = new AtomicReference<>();
        StandInServer.respondWith(request -> {
            // Only the config request gets an answer; any other path gets 404.
            if (!request.getPath().equals("/mobile/user_config_v3")) {
                return new MockResponse().setResponseCode(404);
            }
            StandInServer.EncryptedForm form = new StandInServer.EncryptedForm(request);
            // Joins user_id, qcookie, tcookie and the m2 field of the decrypted quick_info with
            // bars, so one comparison checks all four.
            seen.set(form.params.queryParameter("user_id") + "|" + form.params.queryParameter("qcookie") + "|"
                    + form.params.queryParameter("tcookie") + "|"
                    + new JSONObject(StandInServer.rsaDecrypt(form.params.queryParameter("quick_info"))).getString("m2"));
            // Intervals in this answer are in seconds, 60 and 120.
            return form.answer("{\"error_code\":0,\"module_config\":{\"switch\":{"
                    + "\"message\":{\"is_on\":1,\"min_interval\":60,\"max_interval\":120},"
                    + "\"forum\":{\"is_on\":1,\"url\":\"https://bbs.forum.example/game-7\"}}}}");
        });

        final AtomicReference<UserConfig> got = new AtomicReference<>();
        new UserConfigTask(activity, new HttpAsyncTask.HttpCallback<UserConfig>() {
            @Override
            public void onResult(int code, String msg, UserConfig config) {
                got.set(config);
            }
        }).execute("2001");
        assertTrue(MainLooper.await(() -> got.get() != null));

        assertEquals("2001|u%3Dqid2001|s%3Dtok|" + NetworkUtils.getM2(activity), seen.get());
        UserConfig config = got.get();
        assertEquals(0, config.getErrorCode());
        // 60 seconds from the server becomes 60000 ms.
        assertEquals(60000, config.getMessageMinInterval());
        assertEquals("https://bbs.forum.example/game-7", config.getBbsUrl());
        assertTrue(BbsConfig.isSysMsgEnabled(activity));
        assertEquals(60000, BbsConfig.getSysMsgMinInterval(activity));
        assertEquals(120000, BbsConfig.getSysMsgMaxInterval(activity));
        assertEquals("https://bbs.forum.example/game-7", BbsConfig.getForumUrl(activity));
    }
}
