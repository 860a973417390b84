/*
 * Robolectric tests of the cashier container that Containers.call starts with code 1025. Each test
 * logs in through PayTestSupport, sets how StandInServer answers, and starts a ContainerActivity
 * whose callback appends result strings to results. The tests check three things: a server error
 * code ends the payment through a dialog, an order amount of 150 is refused before any request,
 * and a second cashier started while the first waits on its coupon query hides the first cashier's
 * wait dialog. The button helper finds a dialog button by its text.
 */
package com.qihoo.gamecenter.sdk.pay.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.pay.PayTestSupport;
import com.qihoo.gamecenter.sdk.pay.component.PayDialog;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.GameServers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Collects each string the container hands to its callback, in order. JUnit makes a new
     * PayTest for each test, so the list starts empty every time.
     */
    private final List<String> results = new ArrayList<>();

    @After
    public void tearDown() {
        Containers.closeAll();
    }

    @Test
    public void invalidLoginNoticeEndsThePaymentWithItsCode() throws Exception {
        PayTestSupport.login();
        // Every request gets an encrypted-form answer holding only error_code 4010201, and the
        // test expects that code to come back unchanged in the result.
        StandInServer.respondWith(request -> new StandInServer.EncryptedForm(request).answer("{\"error_code\":4010201}"));
        // Amount 600 passes the amount check. Containers.call supplies the extras that tie this
        // container to code 1025 and to results::add.
        ContainerActivity cashier = Containers.start(PayTestSupport.order("600").putExtras(Containers.call(1025, results::add)));

        // the HTTP layer's forced logout starts the container single-top: Android hands its intent to the cashier
        assertTrue(MainLooper.await(() -> shadowOf(cashier).peekNextStartedActivity() != null));
        // Robolectric only records started activities, so the test takes the recorded intent and
        // delivers it to the cashier's onNewIntent by hand.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(cashier, shadowOf(cashier).getNextStartedActivity());
        PayDialog dialog = PayDialog.getCurrent();
        assertTrue(dialog.isShowing());
        // Clicking OK (确定) is the step that sends the result to the callback and finishes the
        // cashier.
        button(dialog.getWindow().getDecorView(), "确定").performClick();

        // Reading the last entry means any earlier callback strings do not affect the checks.
        JSONObject result = new JSONObject(results.get(results.size() - 1));
        assertEquals(4010201, result.getInt("error_code"));
        // The answer carried no error_msg, so this message for the code is produced on the client
        // side.
        assertEquals("token已失效", result.getString("error_msg"));
        assertTrue(cashier.isFinishing());
    }

    @Test
    public void anAmountNotInWholeYuanIsRefused() throws Exception {
        PayTestSupport.login();
        ContainerActivity cashier = Containers.start(PayTestSupport.order("150").putExtras(Containers.call(1025, results::add)));

        // No await is used: the toast and the finishing both happen while the container starts.
        assertEquals("消费金额数值不合法", ShadowToast.getTextOfLatestToast());
        assertTrue(cashier.isFinishing());
        // No respondWith is set here, and zero requests shows that the amount is checked before
        // any server call.
        assertEquals(0, StandInServer.requestCount());
    }

    @Test
    public void aSecondCashierTakesTheWaitDialogFromTheFirst() throws Exception {
        PayTestSupport.login();
        // Counts coupon query requests so the test knows when the first cashier has asked.
        AtomicInteger couponQueries = new AtomicInteger();
        // The latch holds each coupon query on the server side, which keeps the first cashier's
        // wait dialog up. The 10-second timeout lets a request go on if the latch is never
        // released.
        CountDownLatch answer = new CountDownLatch(1);
        StandInServer.respondWith(request -> {
            if (request.getPath().startsWith("/coupon/query.json")) {
                couponQueries.incrementAndGet();
                answer.await(10, TimeUnit.SECONDS);
            }
            // Every request then gets GameServers' normal answer, including the coupon queries
            // that were held.
            return GameServers.answer(request);
        });
        ContainerActivity first = Containers.start(PayTestSupport.order("600").putExtras(Containers.call(1025, results::add)));
        // Waiting for exactly one query ensures the first cashier is blocked before its dialog is
        // read.
        assertTrue(MainLooper.await(() -> couponQueries.get() == 1));
        // The latest dialog at this point is the first cashier's wait dialog.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());

        ContainerActivity second = Containers.start(PayTestSupport.order("600").putExtras(Containers.call(1025, results::add)));
        // The dialog is already hidden right after the second start, before either query has been
        // answered.
        assertFalse(waiting.isShowing());
        // Releasing the latch lets both blocked coupon queries complete.
        answer.countDown();
        // Children in both layouts show that both cashiers built their pages after their answers
        // arrived.
        assertTrue(MainLooper.await(() -> Containers.layout(first).getChildCount() > 0 && Containers.layout(second).getChildCount() > 0));
    }

    /** The button with the text in a view tree, null when none. */
    public static Button button(View view, String text) {
        // The text is compared through getText().toString(), so only an exact match counts.
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        // The search is depth first, in child index order, and the first match wins. A view that
        // is not a ViewGroup ends the loop at once, and null comes back when nothing matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
