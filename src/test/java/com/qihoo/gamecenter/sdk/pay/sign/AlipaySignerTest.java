package com.qihoo.gamecenter.sdk.pay.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.pay.PayTestSupport;
import com.qihoo.gamecenter.sdk.pay.view.APayContainer;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlipaySignerTest {
    private static final String SIGN_URL = "https://mapi.alipay.example/sign?biz=daikou&user=2001";

    @After
    public void tearDown() {
        Containers.closeAll();
    }

    @Test
    public void withholdIsSignedInTheAlipayAppThenPaid() throws Exception {
        PayTestSupport.login();
        final List<String> results = new ArrayList<String>();
        // the cashier's menu page (1028): the container Pay runs in, its frame empty, nothing asked of the servers
        ContainerActivity page = Containers.start(PayTestSupport.order("600").putExtras(Containers.call(1028, results::add)));
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        // Registering a package under the Alipay app's name makes it appear installed to the
        // signer.
        shadowOf(page.getPackageManager()).installPackage(alipay);
        final List<String> asked = new ArrayList<String>();
        StandInServer.respondWith(request -> {
            // The sign status request is an encrypted form decoded to read user_id. Its answer
            // supplies sign_token tk-9 for the second order.
            if (request.getPath().startsWith("/daikou/sign_status.json")) {
                StandInServer.EncryptedForm form = new StandInServer.EncryptedForm(request);
                asked.add("sign status of " + form.params.queryParameter("user_id"));
                return form.answer(
                        "{\"error_code\":0,\"sign_url\":\"\",\"sign_token\":\"tk-9\",\"sign_account_id\":\"acc-3\"}");
            }
            // Order requests are plain, so bank_code and order_token are read straight from the
            // query string.
            okhttp3.HttpUrl url = request.getRequestUrl();
            asked.add(url.encodedPath() + " " + url.queryParameter("bank_code") + " " + url.queryParameter("order_token"));
            // Without order_token the answer carries sign_url and starts signing. With a token the
            // answer carries empty paydata, so the order pays. The escaped quotes keep paydata as
            // a JSON string inside the body.
            String paydata = url.queryParameter("order_token") == null ? "{\\\"sign_url\\\":\\\"" + SIGN_URL + "\\\"}" : "{}";
            return new MockResponse().setBody("{\"error_code\":0,\"order_id\":\"ali-1\",\"paydata\":\"" + paydata + "\"}");
        });
        Intent order = PayTestSupport.order("600").putExtra("pay_amount", "600").putExtra("bank_code", "zfb");
        APayContainer container = new APayContainer(page, order);

        new AlipaySigner(container, page, order, container, false, "zfb").requestOrder();
        // isSigning turns true once the signer has acted on the sign_url.
        assertTrue(MainLooper.await(container::isSigning));
        Intent toAlipay = shadowOf(page).getNextStartedActivity();
        // The sign address is URL-encoded in GBK and appended to a start link with appId 20000067.
        assertEquals("alipays://platformapi/startapp?appId=20000067&url=" + URLEncoder.encode(SIGN_URL, "GBK"),
                toAlipay.getDataString());

        // the user signed in Alipay and comes back: the cashier resumes and pays through the withhold
        container.resumeSign();
        // The page callback hears a result only after the second order.
        assertTrue(MainLooper.await(() -> !results.isEmpty()));
        assertEquals(0, new JSONObject(results.get(0)).getInt("error_code"));
        // The exact order: the first order without a token, then the sign status for user 2001,
        // then the second order carrying tk-9.
        assertEquals("[/internal/mobile_pay.json zfb null, sign status of 2001, /internal/mobile_pay.json zfb tk-9]",
                asked.toString());
    }

    @Test
    public void withoutTheAlipayAppTheCashierIsNotLeftSigning() throws Exception {
        PayTestSupport.login();
        ContainerActivity page = Containers.start(PayTestSupport.order("600").putExtras(Containers.call(1028, r -> { })));
        // Every request gets an answer with sign_url, so the signer reaches the point where it
        // checks for the app.
        StandInServer.respondWith(request -> new MockResponse().setBody("{\"error_code\":0,\"order_id\":\"ali-1\","
                + "\"paydata\":\"{\\\"sign_url\\\":\\\"" + SIGN_URL + "\\\"}\"}"));
        Intent order = PayTestSupport.order("600").putExtra("pay_amount", "600").putExtra("bank_code", "zfb");
        APayContainer container = new APayContainer(page, order);

        new AlipaySigner(container, page, order, container, false, "zfb").requestOrder();
        // The toast is awaited because it appears only after the order answer arrives.
        assertTrue(MainLooper.await(() -> "您需要先安装支付宝钱包才能授权".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(container.isSigning());
        // No started activity shows that no jump to the app was attempted.
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
