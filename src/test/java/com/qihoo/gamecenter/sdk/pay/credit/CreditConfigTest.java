/*
 * Checks how CreditConfig loads a user's bound bank cards and how it queries them with retry,
 * against a StandInServer lambda that decodes each encrypted form. The first test records each
 * request's path and mode. It shows that with the switch at 1, the retrying query goes to
 * bind_cards and then reloads the card list. The second test answers error 11 four times and
 * checks that the query keeps asking until it gets 0.
 */
package com.qihoo.gamecenter.sdk.pay.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.qihoo.gamecenter.sdk.pay.PayTestSupport;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreditConfigTest {
    /**
     * Two cards, which getBindCards then returns after the load.
     */
    private static final String CARDS = "{\"error_code\":0,\"status\":0,\"cards\":[{\"bank\":\"icbc\"},{\"bank\":\"cmb\"}]}";

    @After
    public void tearDown() {
        Containers.closeAll();
    }

    @Test
    public void bindCardsAreLoadedAndASyncedQueryReloadsThemWhenThePasswordSwitchIsOn() throws Exception {
        Activity activity = PayTestSupport.login();
        final List<String> asked = new ArrayList<String>();
        StandInServer.respondWith(request -> {
            StandInServer.EncryptedForm form = new StandInServer.EncryptedForm(request);
            // Each entry is a path and a mode, so the order and mode of every call compare as one
            // string.
            asked.add(request.getPath() + " " + form.params.queryParameter("mode"));
            return form.answer(request.getPath().endsWith("user_query.json") ? CARDS
                    : "{\"status\":0,\"error_code\":0,\"need_verify\":0,\"message\":\"ok\"}");
        });

        final AtomicReference<Object> loaded = new AtomicReference<>();
        CreditConfig.loadBindCards(activity, "2001", "tok-1", "user_query", (code, msg, result) -> loaded.set(result));
        assertTrue(MainLooper.await(() -> loaded.get() != null));
        assertTrue(CreditConfig.isLoading());
        assertEquals(2, CreditConfig.getBindCards().size());

        // The switch is set only after the first load, because PayTestSupport.login left it at 0.
        SwitchConfig.setSwitch(1);
        final AtomicInteger result = new AtomicInteger(-1);
        CreditConfig.queryBindCardsWithRetry(activity, "2001", "tok-1", "tok-1", (code, msg, cards) -> result.set(code));
        // The callback can come before the reload, so the wait also needs three recorded requests.
        assertTrue(MainLooper.await(() -> result.get() != -1 && asked.size() == 3));
        assertEquals(0, result.get());
        assertEquals("[/bankpay/user_query.json user_query, /bankpay/bind_cards.json 0, /bankpay/user_query.json pay_reload]",
                asked.toString());
    }

    @Test
    public void cardsNotReadyAreAskedForAgainUpToFiveTimes() throws Exception {
        Activity activity = PayTestSupport.login();
        final List<String> modes = new ArrayList<String>();
        StandInServer.respondWith(request -> {
            StandInServer.EncryptedForm form = new StandInServer.EncryptedForm(request);
            modes.add(form.params.queryParameter("mode"));
            // modes grows before the check, so requests one to four get 11 and the fifth gets 0.
            return form.answer("{\"status\":0,\"error_code\":" + (modes.size() < 5 ? 11 : 0) + "}");
        });

        final AtomicInteger result = new AtomicInteger(-1);
        CreditConfig.queryBindCardsWithRetry(activity, "2001", "tok-1", "tok-1", (code, msg, cards) -> result.set(code));
        assertTrue(MainLooper.await(() -> result.get() != -1));

        assertEquals(0, result.get());
        // The first four tries send mode 0 and the fifth sends mode 1, and the callback receives
        // the final 0.
        assertEquals("[0, 0, 0, 0, 1]", modes.toString());
    }
}
