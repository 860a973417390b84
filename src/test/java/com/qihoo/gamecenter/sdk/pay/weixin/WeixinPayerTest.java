/*
 * Robolectric tests of WeixinPayer's WeChat routes. Without the WeChat package it fails at once.
 * With the package, it posts to the given order URL and routes on paydata's channel_type:
 * HEEPAY_WEIXIN goes to the Heepay plugin, and IPAY_WEIXIN_WAP goes to a container web page. Each
 * route's order id is stored in APayContainer's static heepayOrderId or wapOrderId, and the tests
 * poll those fields. The second test pays through PayCenter's button and feeds the plugin's result
 * back, expecting a failed payment.
 */
package com.qihoo.gamecenter.sdk.pay.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Button;

import com.heepay.plugin.api.HPlugin;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.cloud.FlagStore;
import com.qihoo.gamecenter.sdk.pay.PayTestSupport;
import com.qihoo.gamecenter.sdk.pay.PayTypes.PayStatus;
import com.qihoo.gamecenter.sdk.pay.view.APayContainer;
import com.qihoo.gamecenter.sdk.pay.view.PayCenter;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class WeixinPayerTest {
    /**
     * paydata for the Heepay route, escaped so it sits as a string inside the JSON body. B1, A1
     * and I1 reappear in the plugin's order_info.
     */
    private static final String HEEPAY = "{\\\"channel_type\\\":\\\"HEEPAY_WEIXIN\\\",\\\"bank_trade_code\\\":\\\"B1\\\","
            + "\\\"inner_trade_code\\\":\\\"I1\\\",\\\"angent_id\\\":\\\"A1\\\"}";

    @After
    public void tearDown() {
        Containers.closeAll();
    }

    @Test
    public void wechatOrderGoesToTheHeepayPluginOrTheWapPage() throws Exception {
        Activity activity = PayTestSupport.login();
        final List<PayStatus> results = new ArrayList<PayStatus>();
        // This call is made before installWechat, so the result arrives synchronously with no
        // await.
        new WeixinPayer().startWeixinOrder(activity, "https://pay.example/internal/mobile_pay.json?x=1",
                (status, orderId, msg) -> results.add(status));
        assertEquals("[FAILURE]", results.toString()); // no WeChat app on the device

        installWechat(activity);
        final List<String> paydata = new ArrayList<String>();
        paydata.add(HEEPAY);
        paydata.add("{\\\"channel_type\\\":\\\"IPAY_WEIXIN_WAP\\\",\\\"url\\\":\\\"https://wap.example/pay\\\"}");
        // The order id uses paydata's size before removal, so the first answer is wx-2 with the
        // Heepay data and the second is wx-1 with the wap data.
        StandInServer.respondWith(request -> new MockResponse().setBody(
                "{\"code\":\"S\",\"order_id\":\"wx-" + paydata.size() + "\",\"paydata\":\"" + paydata.remove(0) + "\"}"));

        new WeixinPayer().startWeixinOrder(activity, "https://pay.example/internal/mobile_pay.json?x=1", (s, o, m) -> results.add(s));
        assertTrue(MainLooper.await(() -> APayContainer.heepayOrderId != null));
        IntentForResult plugin = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(HPlugin.REQUEST_CODE, plugin.requestCode);
        // order_info joins bank_trade_code, angent_id and inner_trade_code with commas and ends
        // with 30.
        assertEquals("B1,A1,I1,30", plugin.intent.getStringExtra("order_info"));
        assertEquals("wx-2", APayContainer.heepayOrderId);

        new WeixinPayer().startWeixinOrder(activity, "https://pay.example/internal/mobile_pay.json?x=2", (s, o, m) -> results.add(s));
        assertTrue(MainLooper.await(() -> APayContainer.wapOrderId != null));
        assertEquals("wx-1", APayContainer.wapOrderId);
        Intent wap = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), wap.getComponent().getClassName());
        // The wap page opens as a ContainerActivity with function_code 263 and the url and title
        // from the answer.
        assertEquals(263, wap.getIntExtra("function_code", 0));
        assertEquals("https://wap.example/pay", wap.getStringExtra("WEBVIEW_LAYER_EXTRA_URL"));
        assertEquals("微信支付", wap.getStringExtra("WEBVIEW_LAYER_EXTRA_TITLE"));
        // The wap route also stores weixin_wap_pay as true.
        assertTrue(FlagStore.getBoolean(activity, "weixin_wap_pay", false));
        // Only the first, failed call has reached a callback. The plugin and page routes report
        // nothing at this point.
        assertEquals(1, results.size());
    }

    @Test
    public void wechatPaymentTheHeepayPluginLeftUnpaidIsAFailedPayment() throws Exception {
        PayTestSupport.login();
        final List<String> results = new ArrayList<String>();
        ContainerActivity page = Containers.start(PayTestSupport.order("600").putExtras(Containers.call(1028, results::add)));
        installWechat(page);
        // With MOBILE_WEIXIN as the only stored pay type, the clicked child 0 is taken to be its
        // button.
        FlagStore.putString(page, "pay_types", "{\"pay_types\":[{\"type\":\"MOBILE_WEIXIN\",\"name\":\"微信\"}]}");
        StandInServer.respondWith(request -> new MockResponse().setBody(
                "{\"code\":\"S\",\"order_id\":\"wx-7\",\"paydata\":\"" + HEEPAY + "\"}"));
        Intent order = PayTestSupport.order("600");
        PayCenter cashier = new PayCenter(page, order, null);

        ((Button) cashier.getActiveContainer().getChildAt(0)).performClick();
        assertTrue(MainLooper.await(() -> APayContainer.heepayOrderId != null));
        IntentForResult plugin = shadowOf(page).getNextStartedActivityForResult();
        // The plugin returns RESULT_OK with HPlugin.answer's data, yet the cashier reports
        // error_code 1 with 支付失败 and finishes.
        cashier.handleActivityResult(plugin.requestCode, Activity.RESULT_OK, HPlugin.answer());

        JSONObject result = new JSONObject(results.get(0));
        assertEquals(1, result.getInt("error_code"));
        assertEquals("支付失败", result.getString("error_msg"));
        assertTrue(page.isFinishing());
    }

    /**
     * Registers com.tencent.mm with Robolectric's package manager so the WeChat package appears
     * installed.
     */
    private static void installWechat(Activity activity) {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(wechat);
    }
}
