/*
 * Robolectric test of the bank-card SMS flow. GetVerifyCodeTask asks /bankpay/getverify.json to
 * send a code for an order and a phone, then ConfirmPayTask posts that code to
 * /bankpay/confirmpay.json. StandInServer decodes both encrypted forms and records their fields in
 * asked. The verify answer's interval and message are read back through VerifyResponse's static
 * getters, keyed by order id.
 */
package com.qihoo.gamecenter.sdk.pay.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.http.HttpAsyncTask;
import com.qihoo.gamecenter.sdk.pay.PayTestSupport;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BankPayTasksTest {
    @After
    public void tearDown() {
        Containers.closeAll();
    }

    @Test
    public void smsCodeIsSentAndThePaymentConfirmedWithIt() throws Exception {
        Activity activity = PayTestSupport.login();
        final List<String> asked = new ArrayList<String>();
        StandInServer.respondWith(request -> {
            StandInServer.EncryptedForm form = new StandInServer.EncryptedForm(request);
            // The verify call records its order id and phone, and its answer gives order ord-1 a
            // 60-second interval and a message.
            if (request.getPath().equals("/bankpay/getverify.json")) {
                asked.add(form.params.queryParameter("order_id") + " " + form.params.queryParameter("card_phone"));
                return form.answer("{\"error_code\":0,\"order_id\":\"ord-1\",\"interval\":60,\"error\":\"验证码已发送\"}");
            }
            // Any other request, here the confirm call, records its path, SMS code, yaphonepwd and
            // qcookie.
            asked.add(request.getPath() + " " + form.params.queryParameter("smscode") + " "
                    + form.params.queryParameter("yaphonepwd") + " " + form.params.queryParameter("qcookie"));
            return form.answer("{\"error_code\":0,\"order_id\":\"ord-1\"}");
        });
        // The pay_pwd extra on the order reaches the confirm request as yaphonepwd.
        Intent order = PayTestSupport.order("600").putExtra("pay_pwd", "pw-token");

        final AtomicReference<GetVerifyCodeTask.VerifyResponse> sent = new AtomicReference<>();
        // The execute arguments are the order id and then the card phone, in the order the server
        // records them.
        new GetVerifyCodeTask(activity, order, new HttpAsyncTask.HttpCallback<GetVerifyCodeTask.VerifyResponse>() {
            @Override
            public void onResult(int code, String msg, GetVerifyCodeTask.VerifyResponse response) {
                sent.set(response);
            }
        }).execute("ord-1", "13800000000");
        assertTrue(MainLooper.await(() -> sent.get() != null));
        assertEquals(0, sent.get().getErrorCode());
        // The interval is checked as a range, above 0 and at most 60, rather than as exactly 60.
        long wait = GetVerifyCodeTask.VerifyResponse.getInterval("ord-1");
        assertTrue(wait > 0 && wait <= 60);
        // The message can still be read by order id after the call has finished.
        assertEquals("验证码已发送", GetVerifyCodeTask.VerifyResponse.getMessage("ord-1"));

        final AtomicReference<ConfirmPayTask.ConfirmPayResult> confirmed = new AtomicReference<>();
        // The execute arguments are the order id, SMS code 246810 and an empty third value.
        new ConfirmPayTask(activity, order, new HttpAsyncTask.HttpCallback<ConfirmPayTask.ConfirmPayResult>() {
            @Override
            public void onResult(int code, String msg, ConfirmPayTask.ConfirmPayResult result) {
                confirmed.set(result);
            }
        }).execute("ord-1", "246810", "");
        assertTrue(MainLooper.await(() -> confirmed.get() != null));
        assertTrue(confirmed.get().isSuccess());
        assertEquals("ord-1", confirmed.get().getOrderId());
        // qcookie arrives still URL-encoded as u%3Dqid2001.
        assertEquals("[ord-1 13800000000, /bankpay/confirmpay.json 246810 pw-token u%3Dqid2001]", asked.toString());
    }
}
