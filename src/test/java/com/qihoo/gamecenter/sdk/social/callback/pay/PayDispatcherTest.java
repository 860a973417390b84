package com.qihoo.gamecenter.sdk.social.callback.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.DispatcherCallbackManager;
import com.qihoo.gamecenter.sdk.pay.view.PayCenter;
import com.qihoo.gamecenter.sdk.social.callback.SocialDispatcher;
import com.qihoo.sdkplugging.host.ApkPluggingManager;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.GameServers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;
import com.qihoopp.qcoinpay.QcoinUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The cashier (Pay) run by its function codes in the container activity, against the stand-in pay servers. */
@RunWith(RobolectricTestRunner.class)
public class PayDispatcherTest {
    /**
     * The logged-in host activity; the first test also uses it as the game's activity for the
     * nested 2052 call.
     */
    private Activity host;
    /**
     * Callback payloads in the order they arrive; index 0 is the pay result in every test.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Written by the server's responder and read by the test while requests may still come in,
     * hence a copy-on-write list.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        StandInServer.respondWith(request -> {
            // Drops the query, so "/pay/channels.json?a=1" is stored as "/pay/channels.json" and
            // the containsAll check can match plain paths.
            paths.add(request.getPath().split("\\?")[0]);
            return GameServers.answer(request);
        });
        host = Containers.host();
        Containers.logIn(host);
        // With the coin payment unpaid, the cashier's callback carries error_code 1 unless a test
        // sets it paid.
        QcoinUtil.setPaid(false);
    }

    @After
    public void tearDown() {
        // Resets the policy that realNameComesBeforeTheCashierWhenThePolicyAsks sets to 1, so
        // later tests open the cashier directly.
        ApkPluggingManager.getInstance().setPaySMZcode(0);
        Containers.closeAll();
    }

    /**
     * Every order shares the same amount, user, product and notify URI, and routes the container's
     * answer into results; callers add only what their function code needs.
     */
    private Intent order(int functionCode) {
        return Containers.call(functionCode, results::add).putExtra("amount", "600").putExtra("qihoo_user_id", "2001")
                .putExtra("app_user_name", "player one").putExtra("product_name", "gems")
                .putExtra("notify_uri", "https://game.example/notify");
    }

    /** Waits for the cashier's pay types and pays with the first (360 coin). */
    private static void payInTheCashier(ContainerActivity page) throws Exception {
        FrameLayout root = (FrameLayout) Containers.layout(page);
        // The cashier fills its layout only after the pay servers answer, so clicking earlier
        // would find no child.
        MainLooper.await(() -> root.getChildCount() > 0);
        PayCenter cashier = (PayCenter) root.getChildAt(0);
        cashier.getActiveContainer().getChildAt(0).performClick();
    }

    @Test
    public void theCashierPaysWithTheServersPayTypesAndCallsBackUnpaid() throws Exception {
        // The callback is registered under a callback_id; it records the pay result and then makes
        // the game's next call while the cashier is closing.
        ContainerActivity page = Containers.start(order(1025).putExtra("callback_id", DispatcherCallbackManager.put(data -> {
            results.add(data);
            // the game's next call, made in the pay callback, runs on the game's activity: the cashier is closing
            new SocialDispatcher().execute2(host, 2052, new Intent().putExtra("access_token", "tok-1")
                    .putExtra("qihoo_user_id", "2001"), results::add);
        })));
        payInTheCashier(page);
        // Two results are expected: the pay callback first, then the answer to the nested 2052
        // call.
        MainLooper.await(() -> results.size() == 2);

        assertEquals(2, results.size());
        // The 2052 call answers with error_code as the string "0", so getString is used here
        // rather than getInt.
        assertEquals("0", new JSONObject(results.get(1)).getString("error_code"));
        JSONObject result = new JSONObject(results.get(0));
        // error_code 1 follows from setPaid(false) in setUp.
        assertEquals(1, result.getInt("error_code"));
        assertEquals("支付失败", result.getString("error_msg"));
        assertTrue(page.isFinishing());
        // containsAll ignores the order of the requests and any extra ones; the path list is the
        // failure message.
        assertTrue(paths.toString(), paths.containsAll(Arrays.asList("/coupon/query.json", "/qcoin/balance.json",
                "/mobilepwd/switch.json", "/daikou/sign_status.json", "/pay/channels.json", "/activity/config.json")));
    }

    @Test
    public void realNameComesBeforeTheCashierWhenThePolicyAsks() throws Exception {
        // Policy code 1 makes the pay container open the real-name page (function 260) before the
        // cashier.
        ApkPluggingManager.getInstance().setPaySMZcode(1);
        ContainerActivity pay = Containers.start(order(1025));
        // startNext returns the container most recently launched by the one before it.
        ContainerActivity realName = Containers.startNext();
        assertEquals(260, realName.getIntent().getIntExtra("function_code", 0));
        ViewGroup form = Containers.layout(realName);
        ((EditText) form.getChildAt(0)).setText("张三");
        ((EditText) form.getChildAt(1)).setText("110101199003070011");
        // The third child submits the two filled fields.
        form.getChildAt(2).performClick();
        MainLooper.await(realName::isFinishing);
        Containers.destroyFinished();
        // Only the real-name page closes; the pay container stays open to launch the cashier.
        assertFalse(pay.isFinishing());

        ContainerActivity cashier = Containers.startNext();
        // The cashier is told through smzback that it comes after the real-name step.
        assertTrue(cashier.getIntent().getBooleanExtra("smzback", false));
        payInTheCashier(cashier);
        MainLooper.await(() -> !results.isEmpty());
        assertEquals(1, results.size());
        assertEquals(1, new JSONObject(results.get(0)).getInt("error_code"));
        assertTrue(pay.isFinishing());
        // The real-name request is recorded before any cashier request.
        assertEquals("/user/realname.json", paths.get(0));
    }

    @Test
    public void playerCoinPayRunsTheCashierForTheGamesOrder() throws Exception {
        // Without an access_token, 2091 finishes at once and shows a toast instead of opening the
        // cashier.
        ContainerActivity noToken = Containers.start(Containers.call(2091, results::add));
        assertTrue(noToken.isFinishing());
        assertEquals("支付参数ACCESS_TOKEN为空，无法调用支付", ShadowToast.getTextOfLatestToast());

        // A paid coin payment makes this cashier report success.
        QcoinUtil.setPaid(true);
        ContainerActivity page = Containers.start(order(2091).putExtra("access_token", "tok-1"));
        payInTheCashier(page);
        MainLooper.await(() -> !results.isEmpty());
        assertEquals(1, results.size());
        assertEquals("支付成功", new JSONObject(results.get(0)).getString("error_msg"));
        assertTrue(page.isFinishing());
    }
}
