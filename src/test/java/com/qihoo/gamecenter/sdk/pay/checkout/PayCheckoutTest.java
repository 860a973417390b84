/*
 * Checks the checkout side of payment: PayHelper's signed order URLs, result messages and page
 * launches, PayFlow's coupon query and exit dialog, and a whole bank-card payment through the
 * cashier and its pay page. Each test logs in through PayTestSupport and closes all containers
 * afterwards. StandInServer answers the server calls, either with a lambda that decodes the
 * encrypted form or with GameServers::answer, and asynchronous results are awaited on the main
 * looper. sign recomputes the server's signature so that each built URL can be checked against it.
 */
package com.qihoo.gamecenter.sdk.pay.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.cloud.DigestUtils;
import com.qihoo.gamecenter.sdk.pay.PayTestSupport;
import com.qihoo.gamecenter.sdk.pay.component.PayDialog;
import com.qihoo.gamecenter.sdk.pay.modules.PayTest;
import com.qihoo.gamecenter.sdk.pay.view.PayCenter;
import com.qihoo.gamecenter.sdk.pay.view.PayView;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.GameServers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import okhttp3.HttpUrl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayCheckoutTest {
    @After
    public void tearDown() {
        Containers.closeAll();
    }

    @Test
    public void orderUrlIsSignedOnThePayHostAndResultsAndPagesAreTheGameCenters() throws Exception {
        Activity activity = PayTestSupport.login();
        Intent order = PayTestSupport.order("600").putExtra("pay_amount", "600");

        // The boolean picks the endpoint: true gives the create_order path, and false gives the
        // mobile_pay path.
        HttpUrl url = HttpUrl.parse(PayHelper.buildPayUrl(activity, order, true));
        assertEquals("https://pay.example/recharge/create_order.json", url.newBuilder().query(null).build().toString());
        assertEquals("600", url.queryParameter("amount"));
        assertEquals("2001", url.queryParameter("user_id"));
        assertEquals("appkey1", url.queryParameter("app_key"));
        assertEquals("gems", url.queryParameter("product_name"));
        // sign covers every non-empty parameter except the excluded names, so this equality checks
        // all the others at once.
        assertEquals(sign(url), url.queryParameter("sign"));
        HttpUrl mobile = HttpUrl.parse(PayHelper.buildPayUrl(activity, order, false));
        assertEquals("/internal/mobile_pay.json", mobile.encodedPath());

        // Result code 0 yields error_code 0 with the success text, and -1 yields the cancel text.
        JSONObject paid = new JSONObject(PayHelper.getPayResultMessage(0));
        assertEquals(0, paid.getInt("error_code"));
        assertEquals("支付成功", paid.getString("error_msg"));
        assertEquals("支付已取消", new JSONObject(PayHelper.getPayResultMessage(-1)).getString("error_msg"));

        // Each launcher uses its own request and function code. The customer-service tab is passed
        // as the string 2 and arrives in the intent as the int 2.
        PayHelper.startPayPage(activity, order);
        IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(108, page.requestCode);
        assertEquals(1032, page.intent.getIntExtra("function_code", 0));
        assertEquals("600", page.intent.getStringExtra("pay_amount"));
        PayHelper.startCustomerService(activity, order, "2");
        IntentForResult service = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(107, service.requestCode);
        assertEquals(2057, service.intent.getIntExtra("function_code", 0));
        assertEquals(2, service.intent.getIntExtra("custom_service_default_tab", 0));
        // The checked menu starts without a result, so it is read with getNextStartedActivity.
        PayHelper.startCheckedMenu(activity, order, "1");
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(1028, menu.getIntExtra("function_code", 0));
        assertEquals("1", menu.getStringExtra("checked_menu"));
    }

    @Test
    public void couponIsAppliedToThePayPageAndItsOrder() throws Exception {
        Activity activity = PayTestSupport.login();
        // Every request is answered with one coupon, with code cp-7 and balance 100, listed for
        // the app key the order URL carries.
        StandInServer.respondWith(request -> new StandInServer.EncryptedForm(request).answer("{\"error_code\":0,"
                + "\"time\":\"2024-03-01\",\"coupons\":[{\"code\":\"cp-7\",\"balance\":\"100\",\"coupon_limit\":\"500\","
                + "\"coupon_status\":\"1\",\"valid_end\":\"2024-03-20\",\"valid_apps\":[\"appkey1\"]}]}"));
        Intent order = PayTestSupport.order("600").putExtra("bank_code", "BANK_QUICKPAY");

        // The callback is left empty, and success is seen as the coupon_id that PayFlow writes
        // into the order intent. The pay page it launched is then taken from the host.
        PayFlow.queryCouponsAndPay(activity, order, coupons -> { });
        assertTrue(MainLooper.await(() -> order.hasExtra("coupon_id")));

        Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(1032, page.getIntExtra("function_code", 0));
        // The coupon's code and balance join the pay URL while amount stays the full 600, and the
        // signature still holds over them.
        HttpUrl url = HttpUrl.parse(PayHelper.buildPayUrl(activity, page, false));
        assertEquals("cp-7", url.queryParameter("coupon_code"));
        assertEquals("100", url.queryParameter("coupon_amount"));
        assertEquals("600", url.queryParameter("amount"));
        assertEquals(sign(url), url.queryParameter("sign"));
    }

    @Test
    public void leavingThePaymentCancelsIt() throws Exception {
        PayTestSupport.login();
        List<String> results = new ArrayList<String>();
        // Containers.call adds a result sink for function 1028 to the extras, and results stays
        // empty until the payment ends.
        ContainerActivity page = Containers.start(PayTestSupport.order("600").putExtras(Containers.call(1028, results::add)));

        // Continuing closes the dialog and reports nothing, so a second dialog has to be shown to
        // exit.
        PayFlow.showExitPayDialog(page, true, -1, true);
        PayDialog dialog = PayDialog.getCurrent();
        PayTest.button(dialog.getWindow().getDecorView(), "继续支付").performClick();
        assertFalse(dialog.isShowing());
        assertTrue(results.isEmpty());
        PayFlow.showExitPayDialog(page, true, -1, true);
        PayTest.button(PayDialog.getCurrent().getWindow().getDecorView(), "退出").performClick();

        // Exiting reports error_code -1, the code whose cancel text the first test checks, and
        // finishes the page.
        assertEquals(-1, new JSONObject(results.get(0)).getInt("error_code"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void bankCardPayFromTheCashierIsConfirmedOnlyWithTheSmsCodeSent() throws Exception {
        PayTestSupport.login();
        // GameServers::answer serves the card data and the SMS code for both payments.
        StandInServer.respondWith(GameServers::answer);

        // A wrong code fails with error_code 1 and a toast, and then the code that was sent pays.
        assertEquals(1, payByBankCard(false).getInt("error_code"));
        assertEquals("短信验证码错误", ShadowToast.getTextOfLatestToast());
        JSONObject paid = payByBankCard(true);
        assertEquals(0, paid.getInt("error_code"));
        assertEquals("支付成功", paid.getString("error_msg"));
    }

    /** The cashier (1025), the bank card chosen; on its pay page the SMS code the card's phone got (or another) confirms. */
    private static JSONObject payByBankCard(boolean codeSent) throws Exception {
        List<String> results = new ArrayList<String>();
        ContainerActivity cashier = Containers.start(PayTestSupport.order("600").putExtras(Containers.call(1025, results::add)));
        ViewGroup root = Containers.layout(cashier);
        // The cashier builds its view asynchronously, so a first child is awaited before it is
        // cast to PayCenter.
        assertTrue(MainLooper.await(() -> root.getChildCount() > 0));
        PayCenter center = (PayCenter) root.getChildAt(0);
        PayTest.button(center, "银行卡快捷支付").performClick();
        // Choosing bank-card pay fills the active container, and clicking its first entry starts
        // the pay page that startNext opens.
        center.getActiveContainer().getChildAt(0).performClick();

        ContainerActivity page = Containers.startNext();
        PayView payView = (PayView) Containers.layout(page).getChildAt(0);
        String phone = GameServers.cardPhone("2001");
        // Child 1 shows the card's phone. Waiting for it to end with the number GameServers holds
        // for 2001 means the card data has loaded.
        assertTrue(MainLooper.await(() -> ((TextView) payView.getChildAt(1)).getText().toString().endsWith(phone)));
        PayTest.button(payView, "获取验证码").performClick();
        String[] sms = new String[1];
        // takeSms gives null until a code reaches that phone, and the array lets the lambda pass
        // it out. The failing case then types that code with a leading 0.
        assertTrue(MainLooper.await(() -> (sms[0] = GameServers.takeSms(phone)) != null));
        ((EditText) payView.getChildAt(2)).setText(codeSent ? sms[0] : "0" + sms[0]);
        PayTest.button(payView, "确认支付").performClick();
        assertTrue(MainLooper.await(page::isFinishing));

        // The pay page's result is handed back to the cashier, which reports exactly one result to
        // the game and finishes.
        Containers.returnResult(page, cashier);
        assertEquals(1, results.size());
        assertTrue(cashier.isFinishing());
        return new JSONObject(results.get(0));
    }

    /** The pay server's check of a signed order: md5 of the non-empty values in key order, '#'-joined, then the secret. */
    static String sign(HttpUrl url) {
        // TreeSet orders the names, so values are joined in key order. For a=1, b empty and c=3,
        // the digest input is 1#3 followed by # and the secret.
        List<String> values = new ArrayList<String>();
        for (String name : new TreeSet<String>(url.queryParameterNames())) {
            String value = url.queryParameter(name);
            // The names sign, qdas_m2, oaid and m2 are skipped, and so are absent or empty values.
            if (!name.matches("sign|qdas_m2|oaid|m2") && value != null && !value.isEmpty()) {
                values.add(value);
            }
        }
        return DigestUtils.digest(String.join("#", values) + "#secret1");
    }
}
