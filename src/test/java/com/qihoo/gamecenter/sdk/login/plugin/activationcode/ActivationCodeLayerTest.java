/*
 * Drives the activation code page that LoginDispatcher.ACTIVATION_CODE opens, against a game
 * server set up in setUp. The server unwraps each request's key from the RSA-encrypted k parameter
 * and decrypts the d parameter with CryptoUtils. It records each request's path, appid, token and
 * invite code. It answers betainfo with a link and a label, and answers chkinvitecode with result
 * 1 once BETA-1 has arrived. inputView waits for the input row the page adds over its base layout.
 * Each test then taps the row's children and checks the requests, the toasts, the pages it starts
 * and the single callback.
 */
package com.qihoo.gamecenter.sdk.login.plugin.activationcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;
import com.qihoo.gamecenter.sdk.login.plugin.LoginDispatcher;
import com.qihoo.gamecenter.sdk.login.plugin.login.view.WhiteDialogViewWithShade;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The beta activation code screen in the container: the game server's check, its beta info, the code's submission. */
@RunWith(RobolectricTestRunner.class)
public class ActivationCodeLayerTest {
    private final List<String> results = new ArrayList<>();
    /**
     * Entries read "path appid token invitecode", with "null" where a parameter is absent, in the
     * order the server saw them.
     */
    private final List<String> asked = new ArrayList<>();
    /**
     * Volatile because the server's threads set it while the test thread reads results.
     */
    private volatile boolean activated;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        Activity host = Containers.host();
        Containers.logIn(host);
        // the game server: the user's code check (invitecode BETA-1 activates) and the beta info
        StandInServer.respondWith(request -> {
            HttpUrl url = HttpUrl.parse("https://x" + request.getPath());
            String key = StandInServer.rsaDecrypt(url.queryParameter("k"));
            // Prefixing a placeholder URL lets HttpUrl parse the decrypted text as a query string.
            HttpUrl secret = HttpUrl.parse("http://d/?" + CryptoUtils.decrypt(url.queryParameter("d"), key));
            asked.add(url.encodedPath() + " " + url.queryParameter("appid") + " " + secret.queryParameter("access_token")
                    + " " + secret.queryParameter("invitecode"));
            String answer;
            if ("/user/betainfo".equals(url.encodedPath())) {
                answer = "{\"errno\":0,\"data\":{\"info\":{\"dlglink\":\"https://gc.example/beta.html\",\"dlgtype\":\"领取激活码\"}}}";
            } else {
                // The |= makes activation last: once BETA-1 is seen, every later check in the same
                // test answers 1, which is what lets the reopened page through.
                activated |= "BETA-1".equals(secret.queryParameter("invitecode"));
                answer = "{\"errno\":0,\"data\":{\"result\":" + (activated ? 1 : 0) + "}}";
            }
            // The answer is encrypted with the same per-request key the client sent, so the page
            // can decrypt it.
            return new MockResponse().setBody(CryptoUtils.encrypt(answer, key));
        });
    }

    @After
    public void tearDown() {
        Containers.closeAll();
    }

    private ContainerActivity open() {
        return Containers.start(Containers.call(LoginDispatcher.ACTIVATION_CODE, results::add));
    }

    /**
     * Waits until the page has added a child over its base layout, then returns the first child of
     * the topmost child: the row with the code field (0), the submit button (1) and the beta link
     * (2).
     */
    private static ViewGroup inputView(Activity page) throws Exception {
        ViewGroup root = Containers.layout(page);
        MainLooper.await(() -> root.getChildCount() > 1);
        return (ViewGroup) ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
    }

    @Test
    public void aCodeIsAskedForChecksAndActivatesTheUserOnce() throws Exception {
        ContainerActivity page = open();
        ViewGroup input = inputView(page);
        // On opening, the page checks the user's code with no invite code, then fetches the beta
        // info.
        assertEquals("[/user/chkinvitecode appid1 tok-1 null, /user/betainfo appid1 tok-1 null]", asked.toString());

        // The beta link starts another container with function code 2049, betainfo's dlglink as
        // page_url and page_from "jihuoma".
        input.getChildAt(2).performClick();
        Intent beta = Containers.startNext().getIntent();
        assertEquals(2049, beta.getIntExtra("function_code", 0));
        assertEquals("https://gc.example/beta.html", beta.getStringExtra("page_url"));
        assertEquals("jihuoma", beta.getStringExtra("page_from"));

        ((EditText) input.getChildAt(0)).setText("WRONG");
        // A wrong code makes a third request and shows a toast, and nothing is called back.
        input.getChildAt(1).performClick();
        MainLooper.await(() -> asked.size() == 3);
        MainLooper.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("激活码验证未通过！", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());

        ((EditText) input.getChildAt(0)).setText("BETA-1");
        input.getChildAt(1).performClick();
        MainLooper.await(() -> !results.isEmpty());
        // Index 3 is the fourth request, the check that carries BETA-1.
        assertEquals("/user/chkinvitecode appid1 tok-1 BETA-1", asked.get(3));
        assertTrue(page.isFinishing());
        Containers.destroyFinished();
        assertEquals("[{\"activated\" : true}]", results.toString());

        results.clear();
        // On reopening, the first check already answers 1, so the page calls back without asking
        // for a code.
        open();
        MainLooper.await(() -> !results.isEmpty());
        assertEquals("an activated user is let through at once", "[{\"activated\" : true}]", results.toString());
    }

    @Test
    public void theDialogAfterAFailedCheckKeepsTapsFromThePageBeneath() throws Exception {
        // Every request fails with HTTP 500, after which the page puts a WhiteDialogViewWithShade
        // on top.
        StandInServer.respondWith(request -> new MockResponse().setResponseCode(500));
        ViewGroup root = Containers.layout(open());
        MainLooper.await(() -> root.getChildAt(root.getChildCount() - 1) instanceof WhiteDialogViewWithShade);
        View shade = root.getChildAt(root.getChildCount() - 1);
        // An ACTION_DOWN at (1, 1) is consumed, so the shade returns true and the tap does not
        // reach the views beneath.
        assertTrue(shade.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
    }

    @Test
    public void leavingTheScreenCallsBackNotActivated() throws Exception {
        ContainerActivity page = open();
        inputView(page);
        // Back without an accepted code calls back activated false once the page is destroyed.
        page.onBackPressed();
        Containers.destroyFinished();
        assertEquals("[{\"activated\" : false}]", results.toString());
    }
}
