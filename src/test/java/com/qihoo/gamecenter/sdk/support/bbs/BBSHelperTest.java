package com.qihoo.gamecenter.sdk.support.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.qihoo.gamecenter.sdk.common.DispatcherCallbackManager;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BBSHelperTest {
    @After
    public void tearDown() {
        Containers.closeAll();
    }

    @Test
    public void wapForumOpensTheSdkWebPageWithItsUrlAndCallback() {
        Application app = RuntimeEnvironment.getApplication();
        // An empty callback; only its identity is checked, through the callback registry.
        IDispatcherCallback callback = data -> { };
        BBSHelper.startWapBbsWithCallback(app, new Intent().putExtra("screen_orientation", false),
                "https://bbs.forum.example/thread-5.html", "quit", callback);

        // The helper starts from the application context, so the intent is read from the
        // application's shadow.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.qihoo.gamecenter.sdk.activity.ContainerActivity", started.getComponent().getClassName());
        assertEquals(2049, started.getIntExtra("function_code", 0));
        assertEquals("https://bbs.forum.example/thread-5.html", started.getStringExtra("page_url"));
        assertEquals("quit", started.getStringExtra("page_from"));
        assertTrue(started.getBooleanExtra("is_in_sdk_call", false));
        assertFalse(started.getBooleanExtra("screen_orientation", true));
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK on
        // Android.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The -1 default makes a missing callback_id extra fail this lookup.
        assertSame(callback, DispatcherCallbackManager.get(started.getLongExtra("callback_id", -1)));
    }

    @Test
    public void forumOpensLoggedInInTheFirstPreferredBrowser() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QHConfig.setSafeMode(true); // the host keeps analytics on the device: no uploads among the requests
        SdkCore.init(activity);
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // Both packages answer https VIEW intents; the assertion below expects the second one
        // added, so the pick is not simply the first one registered.
        for (String browser : new String[]{"com.android.chrome", "com.UCMobile"}) {
            ComponentName page = new ComponentName(browser, browser + ".Browser");
            pm.addActivityIfNotPresent(page);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addDataScheme("https");
            pm.addIntentFilterForActivity(page, filter);
        }
        StandInServer.start();
        StandInServer.respondWith(request -> {
            HttpUrl url = request.getRequestUrl();
            // The API call carries its parameters encrypted in parad; only the user-info method is
            // answered, with rd "rd-77".
            if (url.encodedPath().equals("/api.php")
                    && CryptoUtils.decrypt(url.queryParameter("parad"), "qhpsport").contains("method=CommonAccount.getUserInfo")) {
                return new MockResponse().setBody("{\"errno\":0,\"data\":{\"rd\":\"rd-77\"}}");
            }
            // Supplies the forum URL that becomes destUrl in the login link.
            if (url.encodedPath().equals("/internal/forum_query")) {
                return new MockResponse().setBody("{\"forum_url\":\"https://bbs.forum.example/forum-9.html\"}");
            }
            // Any other request gets a 404, so an unexpected call fails instead of being answered.
            return new MockResponse().setResponseCode(404);
        });

        AtomicBoolean dialogDone = new AtomicBoolean();
        // The dialog shows at once; the runnable flags when openBbs has finished.
        BBSHelper.openBbs(activity, () -> dialogDone.set(true));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // MainLooper.await returns true only if the condition held in time.
        assertTrue(MainLooper.await(dialogDone::get));

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("com.UCMobile", browser.getPackage());
        Uri url = browser.getData();
        assertEquals("passport.example", url.getHost());
        assertEquals("tuichu", url.getQueryParameter("bbsfrom"));
        // The decrypted parad is a query string; putting a base URL in front lets Uri read each
        // parameter.
        Uri login = Uri.parse("https://passport.example/api.php?"
                + CryptoUtils.decrypt(url.getQueryParameter("parad"), "qhpsport"));
        assertEquals("CommonAccount.loginToBrowser", login.getQueryParameter("method"));
        assertEquals("rd-77", login.getQueryParameter("rd"));
        assertEquals("https://bbs.forum.example/forum-9.html", login.getQueryParameter("destUrl"));
        // The progress dialog is gone once the browser has been started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
