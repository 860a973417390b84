/*
 * Robolectric test of HistoryRecordTask. Built with a page size and an order intent, the task
 * posts an encrypted form to /page/history_list_v2 and hands the result to its callback as a JSON
 * string. The test records the form's paging and type fields and reads the order back from
 * content.list.
 */
package com.qihoo.gamecenter.sdk.pay.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.qihoo.gamecenter.sdk.pay.PayTestSupport;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryRecordTaskTest {
    @After
    public void tearDown() {
        Containers.closeAll();
    }

    @Test
    public void historyOfTheOrderTypeComesPageByPage() throws Exception {
        Activity activity = PayTestSupport.login();
        final AtomicReference<String> asked = new AtomicReference<>();
        StandInServer.respondWith(request -> {
            StandInServer.EncryptedForm form = new StandInServer.EncryptedForm(request);
            // Only the latest request is kept, so the check covers the last call.
            asked.set(request.getPath() + " page=" + form.params.queryParameter("page") + " size="
                    + form.params.queryParameter("page_size") + " order_type=" + form.params.queryParameter("order_type")
                    + " type=" + form.params.queryParameter("type"));
            return form.answer("{\"error_code\":0,\"list\":[{\"order_id\":\"o-16\",\"amount\":600}]}");
        });

        final AtomicReference<String> got = new AtomicReference<>();
        // 15 is sent as page_size and the order_type extra is passed on. The extra is spelled
        // "Type" with a capital T.
        HistoryRecordTask task = new HistoryRecordTask(activity, 15, PayTestSupport.order("600")
                .putExtra("order_type", "1").putExtra("Type", "all"));
        task.setCallback(got::set);
        task.execute();
        assertTrue(MainLooper.await(() -> got.get() != null));

        // The form carries page 2, and type arrives empty.
        assertEquals("/page/history_list_v2 page=2 size=15 order_type=1 type=null", asked.get());
        JSONObject answer = new JSONObject(got.get());
        // The server's answer sits under content in the callback's JSON, so list is read from
        // there.
        assertEquals("o-16", answer.getJSONObject("content").getJSONArray("list").getJSONObject(0).getString("order_id"));
    }
}
