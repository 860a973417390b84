/*
 * Robolectric tests that call the Q-coin order task, the pay-password setter and the mobile
 * password verifier directly, without a cashier page. The first test runs these calls in sequence
 * on one logged-in activity, with listeners appending lines to one shared list, so each await
 * waits for the list to reach a size. The second test clears the session after login and checks
 * how the same calls answer. QcoinUtil.setPaid and QcoinUtil.typePassword are set before the calls
 * that follow them.
 */
package com.qihoo.gamecenter.sdk.pay.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.cloud.FlagStore;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.pay.PayTestSupport;
import com.qihoo.gamecenter.sdk.pay.credit.SwitchConfig;
import com.qihoo.gamecenter.sdk.pay.task.QcoinOrderTask;
import com.qihoo.gamecenter.sdk.support.userconfig.UserConfigTask;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import com.qihoopp.qcoinpay.QcoinUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QcoinPayTest {
    @After
    public void tearDown() {
        Containers.closeAll();
    }

    @Test
    public void coinOrderIsReportedAndThePayPasswordSetAndChecked() throws Exception {
        Activity activity = PayTestSupport.login();
        // Each listener adds one line per answer, and the awaits count those lines.
        final List<String> heard = new ArrayList<String>();

        QcoinUtil.setPaid(true);
        QcoinOrderTask order = new QcoinOrderTask(activity, PayTestSupport.order("600"));
        // Only whether the trade id starts with "qc" is recorded, so the expected line does not
        // depend on the rest of the id.
        order.setListener((code, data, tradeId) -> heard.add("order " + code + " " + tradeId.startsWith("qc")));
        order.submitOrder();
        assertTrue(MainLooper.await(() -> heard.size() == 1));
        assertEquals("order 0 true", heard.get(0));

        // The typed 246810 is the password that verifies successfully below, while 111111 is
        // refused.
        QcoinUtil.typePassword("246810");
        PayPasswordSetter setter = new PayPasswordSetter(activity);
        setter.setListener((code, data, flag) -> heard.add("password " + code + " " + flag));
        // The setter reports code 65312 and flag 1, and afterwards the switch is on in
        // SwitchConfig and in the stored pay_pwd_switch flag.
        setter.setPayPassword(false);
        assertTrue(MainLooper.await(() -> heard.size() == 2));
        assertEquals("password 65312 1", heard.get(1));
        assertTrue(SwitchConfig.isSwitchOn());
        assertEquals(1, FlagStore.getInt(activity, "pay_pwd_switch"));

        Intent check = PayTestSupport.order("600").putExtra("pay_pwd", "246810");
        new MobilePwdVerifier(activity).verify(check, (status, orderId, msg) -> heard.add(status + " " + !msg.isEmpty()));
        // Intent's copy constructor copies the extras, so replacing pay_pwd here leaves check
        // unchanged.
        new MobilePwdVerifier(activity).verify(new Intent(check).putExtra("pay_pwd", "111111"), (s, o, m) -> heard.add(s.name()));
        Intent noPassword = new Intent(check);
        noPassword.removeExtra("pay_pwd");
        // Removing pay_pwd from a copy gives a request with no password, and the rest of the order
        // stays as before.
        new MobilePwdVerifier(activity).verify(noPassword, (s, o, m) -> heard.add(s.name())); // hears back at once
        assertTrue(MainLooper.await(() -> heard.size() == 5));
        // LOCERROR comes first even though its call was made last, because the missing-password
        // case answers synchronously while the other two wait for the server. "true" means the
        // success carried a non-empty message.
        assertEquals("[LOCERROR, VERIFY_MOBILE_PAY_PWD_SUCCESS true, MOBILE_PAY_PWD_ERROR]", heard.subList(2, 5).toString());
    }

    @Test
    public void afterTheForcedLogoutTheCallsHearThereIsNoSession() throws Exception {
        Activity activity = PayTestSupport.login();
        // Clearing the session after login leaves every call below without one.
        CookieManager2.clearSession(activity);
        final List<String> heard = new ArrayList<String>();
        new UserConfigTask(activity, (code, msg, config) -> heard.add("config " + code)).execute("2001");
        new MobilePwdVerifier(activity).verify(PayTestSupport.order("600").putExtra("pay_pwd", "246810"),
                (status, orderId, msg) -> heard.add("check " + status));
        PayPasswordSetter setter = new PayPasswordSetter(activity);
        setter.setListener((code, data, flag) -> heard.add("password " + code));
        setter.setPayPassword(false);
        // The order task gets no listener, so its effect shows only through the toast and the
        // started activity checked below.
        new QcoinOrderTask(activity, PayTestSupport.order("600")).submitOrder();
        assertTrue(MainLooper.await(() -> heard.size() == 2));
        // containsAll ignores order, since the two answers come from separate requests. The list
        // itself is the failure message.
        assertTrue(heard.toString(), heard.containsAll(Arrays.asList("config 2", "check QT_INVALID")));
        assertTrue(ShadowToast.showedToast("用户未登录"));
        // getIntExtra's default of 0 makes a missing action_code fail the check, and the assertion
        // message describes 4009911.
        assertEquals("the cashier is told to log in again", 4009911,
                shadowOf(activity).getNextStartedActivity().getIntExtra("action_code", 0));
    }
}
