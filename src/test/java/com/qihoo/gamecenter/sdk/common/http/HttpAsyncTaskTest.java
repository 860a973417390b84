/*
 * Drives an HttpAsyncTask subclass against the test server to check how an answer becomes a
 * callback. The body is decrypted with the key the task sets in buildParams, read by
 * parseResponse, and delivered as code, message and value into the shared got array. setUp starts
 * the server and the SDK with safe mode on, so analytics uploads do not mix with the requests the
 * tests take. runAndWait executes the task with qid 42. It then waits on the main looper for the
 * callback or, when none is expected, for the task to finish.
 */
package com.qihoo.gamecenter.sdk.common.http;

import static org.junit.Assert.assertEquals;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.testsupport.StandInServer;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HttpAsyncTaskTest {
    private Activity activity;
    /**
     * Slots for code, message and value. A null code means no callback yet, which both the wait
     * and the logout test rely on.
     */
    private final Object[] got = new Object[3];

    /** A POST task as the pay tasks write them: the key in encryptKey, the data in parseResponse. */
    private class BalanceTask extends HttpAsyncTask {
        /**
         * Returned by getUrl. The empty string is the case that reports code 6.
         */
        final String path;

        BalanceTask(String path) {
            super(activity, new HttpCallback<String>() {
                @Override
                public void onResult(int code, String msg, String balance) {
                    got[0] = code;
                    got[1] = msg;
                    got[2] = balance;
                }
            }, true);
            this.path = path;
        }

        @Override
        protected String getUrl() {
            return path;
        }

        @Override
        protected String buildUrl(Context context, String... params) {
            return null;
        }

        @Override
        protected Map buildParams(Context context, String... params) {
            // Setting the key here, before the answer arrives, is enough for the answer to be
            // decrypted with it.
            encryptKey = "AbCd1234";
            Map map = new HashMap();
            // getParam(0) is the first execute argument, "42", which gives the body "qid=42".
            map.put("qid", getParam(0, params));
            return map;
        }

        @Override
        protected String parseResponse(JSONObject content) {
            // An answer without "data" ends with code 1 and no value, as the failure test expects.
            return content.optJSONObject("data").optString("balance");
        }
    }

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        QHConfig.setSafeMode(true); // the host keeps analytics on the device: no uploads among the requests
        SdkCore.init(activity);
    }

    @After
    public void tearDown() {
        Containers.closeAll();
    }

    private void runAndWait(HttpAsyncTask task, boolean expectCallback) throws Exception {
        task.execute("42");
        // The condition is polled on the main looper. When no callback is expected, the wait ends
        // once AsyncTask reports FINISHED.
        MainLooper.await(() -> expectCallback ? got[0] != null : task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        // Runs whatever is still queued on the main looper, so the assertions see all work the
        // task posted, e.g. an activity start.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void answerIsDecryptedWithTheTaskKeyAndParsedOnTheMainThread() throws Exception {
        StandInServer.enqueue(new MockResponse().setBody(CryptoUtils.encrypt("{\"data\":{\"balance\":\"88\"}}", "AbCd1234")));
        runAndWait(new BalanceTask("https://api.gamepay.example/balance.json"), true);
        // Code 0 is the success case. The balance comes out of the decrypted data.
        assertEquals(0, got[0]);
        assertEquals("88", got[2]);
        assertEquals("qid=42", StandInServer.takeRequest().getBody().readUtf8());
    }

    @Test
    public void failuresReportNonZeroCodes() throws Exception {
        // An empty URL reports code 6.
        runAndWait(new BalanceTask(""), true);
        assertEquals(6, got[0]);

        // Cleared so the wait needs the new callback rather than the previous code.
        got[0] = null;
        StandInServer.enqueue(new MockResponse().setBody(CryptoUtils.encrypt("{\"nodata\":1}", "AbCd1234")));
        runAndWait(new BalanceTask("https://api.gamepay.example/balance.json"), true);
        // The answer decrypts, but has no "data" object, so the callback reports code 1 with a
        // null value.
        assertEquals(1, got[0]);
        assertNull(got[2]);
    }

    @Test
    public void tokenInvalidForcesLogoutThroughTheContainer() throws Exception {
        // Saves a session so the test can see the logout clear it.
        CookieManager2.saveCookies(new String[]{"Q=1", "T=2"});
        // This error code starts ContainerActivity with action code 4009911 and empties the
        // session. The callback is never called, so the wait is for the task to finish.
        StandInServer.enqueue(new MockResponse().setBody(CryptoUtils.encrypt("{\"error_code\":4009913}", "AbCd1234")));
        runAndWait(new BalanceTask("https://api.gamepay.example/balance.json"), false);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.qihoo.gamecenter.sdk.activity.ContainerActivity", started.getComponent().getClassName());
        assertEquals(4009911, started.getIntExtra("action_code", 0));
        assertEquals("", CookieManager2.getQt());
        assertNull(got[0]);
    }
}
