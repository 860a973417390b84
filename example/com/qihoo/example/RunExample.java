package com.qihoo.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.cloud.DigestUtils;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.Passport;
import com.qihoo.testsupport.StandInServer;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example game under Robolectric (the Android host here): Android's part starts the SDK's container
 * activities, the player's part fills the login form, and the SDK's servers are the tests' stand-in server,
 * each answer made from the request it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    private static final String PLAYER = "player1";
    private static final String PASSWORD = "secret1";

    @Test
    public void run() throws Exception {
        StandInServer.start();
        StandInServer.respondWith(RunExample::answer);
        QHConfig.setSafeMode(true); // the game keeps analytics on the device
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class);
        Bundle keys = new Bundle();
        keys.putString("QHOPENSDK_APPKEY", "appkey1");
        keys.putString("QHOPENSDK_APPID", "appid1");
        keys.putString("QHOPENSDK_PRIVATEKEY", "secret1");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData = keys;
        game.setup();

        // the player logs in on the SDK's login page
        ContainerActivity login = Containers.startNext();
        ViewGroup form = (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(PLAYER);
        ((EditText) form.getChildAt(1)).setText(PASSWORD);
        form.getChildAt(2).performClick();
        MainLooper.await(login::isFinishing);
        Containers.destroyFinished();

        MainLooper.await(() -> game.get().done);
        Containers.closeAll();
    }

    /** The SDK's servers: the passport, the user config, the anti-addiction check. */
    private static MockResponse answer(RecordedRequest request) throws Exception {
        HttpUrl url = HttpUrl.parse("https://" + request.getHeader("Host") + request.getPath());
        String path = url.encodedPath();
        if ("/mobile/user_config_v3".equals(path)) {
            StandInServer.EncryptedForm form = new StandInServer.EncryptedForm(request);
            return form.answer("{\"error_code\":0,\"module_config\":{\"switch\":{\"message\":{\"is_on\":0}}},\"user_id\":\""
                    + form.params.queryParameter("user_id") + "\"}");
        }
        if ("/user/me.json".equals(path)) {
            String token = url.queryParameter("access_token");
            return new MockResponse().setBody("{\"id\":\"" + token.substring("tok-".length()) + "\"}");
        }
        if ("/user/check_authentication.json".equals(path)) {
            return new MockResponse().setBody("{\"ret\":[{\"qid\":\"" + url.queryParameter("qids") + "\",\"status\":1,\"age\":20}]}");
        }
        Map<String, String> call = Passport.params(request);
        if ("CommonAccount.login".equals(call.get("method"))) {
            boolean right = PLAYER.equals(call.get("account")) && DigestUtils.digest(PASSWORD).equals(call.get("password"));
            if (!right) {
                return Passport.answer("{\"errno\":1036,\"errmsg\":\"密码错误\"}");
            }
            String qid = qid(call.get("account"));
            return Passport.answer("{\"errno\":0,\"user\":{\"qid\":\"" + qid + "\",\"username\":\"" + call.get("account")
                    + "\",\"nickname\":\"" + call.get("account") + "\",\"qoauth_token\":\"{\\\"access_token\\\":\\\"tok-" + qid
                    + "\\\"}\"}}")
                    .addHeader("Set-Cookie", "Q=u%3D" + qid + "; path=/").addHeader("Set-Cookie", "T=s%3Dtok-" + qid + "; path=/");
        }
        if ("UserIntf.getAccountInfo".equals(call.get("method"))) {
            return Passport.answer("{\"errno\":0,\"data\":{\"secmobile\":{\"number\":\"138****0000\"}}}");
        }
        return new MockResponse().setResponseCode(404);
    }

    private static String qid(String account) {
        return String.valueOf(2000 + Math.abs(account.hashCode() % 1000));
    }
}
