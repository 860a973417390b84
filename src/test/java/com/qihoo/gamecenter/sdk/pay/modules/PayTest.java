package com.qihoo.gamecenter.sdk.pay.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.qihoo.gamecenter.sdk.pay.PayTestSupport;
import com.qihoo.gamecenter.sdk.pay.component.PayDialog;
import com.qihoo.testsupport.StandInServer;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    @Test
    public void invalidLoginNoticeEndsThePaymentWithItsCode() throws Exception {
        PayTestSupport.login();
        StandInServer.respondWith(request -> new MockResponse().setResponseCode(404));
        PayTestSupport.Container cashier = PayTestSupport.openCashier(PayTestSupport.order("600"));

        // the HTTP layer's forced logout reaches the page as a new intent with the action code
        cashier.onNewIntent(new Intent().putExtra("action_code", 4010201));
        PayDialog dialog = PayDialog.getCurrent();
        assertTrue(dialog.isShowing());
        button(dialog.getWindow().getDecorView(), "确定").performClick();

        JSONObject result = new JSONObject(cashier.results.get(cashier.results.size() - 1));
        assertEquals(4010201, result.getInt("error_code"));
        assertEquals("token已失效", result.getString("error_msg"));
        assertTrue(cashier.isFinishing());
    }

    @Test
    public void anAmountNotInWholeYuanIsRefused() throws Exception {
        PayTestSupport.login();
        PayTestSupport.Container cashier = PayTestSupport.openCashier(PayTestSupport.order("150"));

        assertEquals("消费金额数值不合法", ShadowToast.getTextOfLatestToast());
        assertTrue(cashier.isFinishing());
        assertEquals(0, StandInServer.requestCount());
    }

    /** The button with the text in a view tree, null when none. */
    public static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
