/*
 * Checks, under Robolectric, when RealNameUtils launches its verification page and what the launch
 * intent carries, driven by the code set with ApkPluggingManager.setPaySMZcode, and how a status
 * refreshed from the server changes isNeedFcm. setUp starts StandInServer and a logged-in host
 * from Containers and resets the code to 0, and tearDown closes every container. Launches are read
 * back from the host's shadow. finish plays the container's part by handing a result to the
 * callback registered under the intent's callback_id.
 */
package com.qihoo.gamecenter.sdk.login.plugin.realname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.DispatcherCallbackManager;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.sdkplugging.host.ApkPluggingManager;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.GameServers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RealNameUtilsTest {
    private Activity activity;
    private final List<String> results = new ArrayList<>();
    private final IDispatcherCallback callback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            results.add(data);
        }
    };

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        activity = Containers.host();
        Containers.logIn(activity);
        // Code 0 is the baseline the first test asserts: no page is launched and isNeedFcm is
        // false until a test raises the code.
        ApkPluggingManager.getInstance().setPaySMZcode(0);
    }

    @After
    public void tearDown() {
        Containers.closeAll();
    }

    private Intent started() {
        // Pops the next intent the host started, or null when there is none, so each call consumes
        // one launch.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The container activity's part: the started function's result goes to the callback it registered. */
    private static void finish(Intent function, String result) {
        // The id is read as a long with 0 as its default, and the callback is taken out of the
        // manager as it is run.
        DispatcherCallbackManager.remove(function.getLongExtra("callback_id", 0)).onFinished(result);
    }

    @Test
    public void realNamePageIsLaunchedByPolicyAndItsCloseMarksTheUserVerified() {
        assertFalse(RealNameUtils.startRealNameBeforePay(activity, callback));
        assertFalse(RealNameUtils.isNeedFcm(activity, "2001"));
        assertNull(started());

        // With code 1 the user needs verification, and the before-pay entry point launches the
        // page with style 1.
        ApkPluggingManager.getInstance().setPaySMZcode(1);
        assertTrue(RealNameUtils.isNeedFcm(activity, "2001"));
        assertTrue(RealNameUtils.startRealNameBeforePay(activity, callback));
        Intent page = started();
        assertEquals("com.qihoo.gamecenter.sdk.activity.ContainerActivity", page.getComponent().getClassName());
        assertEquals(260, page.getIntExtra("function_code", 0));
        assertEquals("2001", page.getStringExtra("qihoo_user_id"));
        assertEquals(1, page.getIntExtra("smrzCode_", 0));
        assertEquals(1, page.getIntExtra("smrzCode_style", 0));
        assertEquals("pay_before", page.getStringExtra("real_name_from"));
        // Once the page reports status 1 the user counts as verified: isNeedFcm turns false and
        // startRealNameVerify launches nothing, although the code is still 1.
        finish(page, "{\"status\":1}");
        assertEquals("[{\"status\":1}]", results.toString());
        assertFalse(RealNameUtils.isNeedFcm(activity, "2001"));
        assertFalse(RealNameUtils.startRealNameVerify(activity, callback));

        // Code 3 launches the page even for the user just marked verified, with style 2 where code
        // 1 gave style 1.
        ApkPluggingManager.getInstance().setPaySMZcode(3);
        assertTrue(RealNameUtils.startRealNameVerify(activity, callback));
        assertEquals(2, started().getIntExtra("smrzCode_style", 0));
        // startRealNameAfterLogin returns nothing to assert, so its launch is read from the host.
        RealNameUtils.startRealNameAfterLogin(activity, callback);
        Intent afterLogin = started();
        assertEquals("login_after", afterLogin.getStringExtra("real_name_from"));
        assertEquals("2001", afterLogin.getStringExtra("qihoo_user_id"));

        // the APK plugin isn't working: the built-in pages handle both functions
        assertFalse(RealNameUtils.handleRealNameResult(activity, 260, page, callback));
        assertFalse(RealNameUtils.handleAntAddictionResult(activity, 2052, page, callback));
    }

    @Test
    public void refreshedAntiAddictionStatusDecidesTheCheck() throws Exception {
        // Code 2 also makes isNeedFcm true before the server has been asked.
        ApkPluggingManager.getInstance().setPaySMZcode(2);
        assertTrue(RealNameUtils.isNeedFcm(activity, "2001"));
        // GameServers::answer serves the status query, and the refresh completes asynchronously,
        // so MainLooper.await runs the main looper until isNeedFcm turns false.
        StandInServer.respondWith(GameServers::answer);
        RealNameUtils.refreshRealNameStatus(activity);
        assertTrue(MainLooper.await(() -> !RealNameUtils.isNeedFcm(activity, "2001")));
        // The recorded request is the authentication check, with the qid in its query string.
        String query = StandInServer.takeRequest().getPath();
        assertTrue(query, query.startsWith("/user/check_authentication.json?") && query.contains("qids=2001"));
        assertNull("queried in place, in no page", started());
    }
}
