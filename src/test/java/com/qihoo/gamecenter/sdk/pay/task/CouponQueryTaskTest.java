/*
 * Robolectric tests of CouponQueryTask's parsed coupon list, and of PayFlow when no coupon is
 * found. The query helper runs the task for user 2001 with token tok-1 and blocks until the
 * callback has a response. The first test answers the first request with two coupons and any later
 * request with none. It checks the recorded request fields, the parsed fields and status names,
 * and that PayFlow passes an empty list without opening a page. The second test checks that a
 * coupon without valid_apps stays in the list beside one limited to an app key.
 */
package com.qihoo.gamecenter.sdk.pay.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.qihoo.gamecenter.sdk.common.http.HttpAsyncTask;
import com.qihoo.gamecenter.sdk.pay.Coupon;
import com.qihoo.gamecenter.sdk.pay.PayTestSupport;
import com.qihoo.gamecenter.sdk.pay.checkout.PayFlow;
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
public class CouponQueryTaskTest {
    /** Asks for user 2001's coupons, as the cashier does. */
    private static CouponQueryTask.CouponQueryResponse query(Activity activity) throws Exception {
        final AtomicReference<CouponQueryTask.CouponQueryResponse> got = new AtomicReference<>();
        // Arguments are the user id, the access token, and then the values the server records as
        // type, status and stpos.
        new CouponQueryTask(activity, new HttpAsyncTask.HttpCallback<CouponQueryTask.CouponQueryResponse>() {
            @Override
            public void onResult(int code, String msg, CouponQueryTask.CouponQueryResponse response) {
                got.set(response);
            }
        }).execute("2001", "tok-1", "1", "1", "0");
        // The helper returns only once the callback has stored a response.
        assertTrue(MainLooper.await(() -> got.get() != null));
        return got.get();
    }

    @After
    public void tearDown() {
        Containers.closeAll();
    }

    @Test
    public void couponsComeDecryptedWithTheirStatus() throws Exception {
        Activity activity = PayTestSupport.login();
        final List<String> asked = new ArrayList<String>();
        StandInServer.respondWith(request -> {
            StandInServer.EncryptedForm form = new StandInServer.EncryptedForm(request);
            // type, status and stpos are joined without spaces, so 1, 1 and 0 read as 110.
            asked.add(request.getPath() + " " + form.params.queryParameter("user_id") + " " + form.params.queryParameter("access_token")
                    + " " + form.params.queryParameter("type") + form.params.queryParameter("status") + form.params.queryParameter("stpos"));
            // The entry is added before answering, so the first request sees size 1 and gets two
            // coupons, and later ones such as PayFlow's get an empty list.
            return form.answer(asked.size() > 1 ? "{\"error_code\":0,\"coupons\":[]}" : "{\"error_code\":0,\"time\":\"2024-03-01\","
                    + "\"coupons\":[{\"code\":\"cp-1\",\"balance\":\"100\",\"coupon_limit\":\"500\",\"coupon_status\":\"1\","
                    + "\"valid_end\":\"2024-03-02\",\"valid_apps\":[]},{\"code\":\"cp-2\",\"balance\":\"300\",\"coupon_limit\":\"0\","
                    + "\"coupon_status\":\"2\",\"valid_end\":\"2024-09-01\",\"valid_apps\":[]}]}");
        });

        CouponQueryTask.CouponQueryResponse answer = query(activity);

        assertEquals("/coupon/query.json 2001 tok-1 110", asked.get(0));
        Coupon soon = (Coupon) answer.getCoupons().get(0);
        assertEquals("cp-1", soon.getCouponId());
        assertEquals("100", soon.getAmount());
        assertEquals("500", soon.getLimit());
        // cp-1 has coupon_status 1 and ends a day after the answer's time, and it reads as soon.
        // cp-2, with status 2, reads as used.
        assertEquals("soon", soon.getStatus());
        assertEquals("used", ((Coupon) answer.getCoupons().get(1)).getStatus());

        // no coupon: the cashier hears it and no coupon page opens
        final AtomicReference<ArrayList<Coupon>> none = new AtomicReference<>();
        // PayFlow's own query is the second request, so its answer is empty.
        PayFlow.queryCouponsAndPay(activity, PayTestSupport.order("600"), none::set);
        assertTrue(MainLooper.await(() -> none.get() != null));
        assertTrue(none.get().isEmpty());
        // No started activity means no coupon page opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aCouponForAnyAppIsKeptWithThoseAfterIt() throws Exception {
        Activity activity = PayTestSupport.login();
        // cp-1 leaves out valid_apps and most other fields, and cp-2 lists appkey1.
        StandInServer.respondWith(request -> new StandInServer.EncryptedForm(request).answer("{\"error_code\":0,\"coupons\":["
                + "{\"code\":\"cp-1\",\"coupon_status\":\"1\"},{\"code\":\"cp-2\",\"coupon_status\":\"1\",\"valid_apps\":[\"appkey1\"]}]}"));

        CouponQueryTask.CouponQueryResponse answer = query(activity);

        assertEquals(2, answer.getCoupons().size());
        // cp-2 keeps index 1, so the answer's order is preserved.
        assertEquals("cp-2", ((Coupon) answer.getCoupons().get(1)).getCouponId());
    }
}
