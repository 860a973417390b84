/*
 * Checks that a BaseTask started with startParallel runs doRequest and hands its result to a
 * TaskResultHandler on the main looper, where getContent can read it, and that a failed request
 * goes to showError instead. The task body fetches one URL from StandInServer with OkHttpExecuter.
 * The server's queue holds one good answer followed by three 503 answers. Each loop pass waits
 * until its handler has finished before it starts the next task.
 */
package com.qihoo.gamecenter.sdk.login.plugin.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.http.OkHttpExecuter;
import com.qihoo.sdk.report.QHConfig;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseTaskTest {
    @After
    public void tearDown() {
        Containers.closeAll();
    }

    @Test
    public void requestResultReachesTheHandlerOnTheMainThread() throws Exception {
        StandInServer.start();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QHConfig.setSafeMode(true); // the host keeps analytics on the device: no uploads among the requests
        SdkCore.init(activity);
        // The first task gets this JSON, and the second meets only 503 answers, three of which are
        // queued for it.
        StandInServer.enqueue(new MockResponse().setBody("{\"errno\":0,\"v\":1}"));
        for (int i = 0; i < 3; i++) {
            StandInServer.enqueue(new MockResponse().setResponseCode(503));
        }
        final List<String> errors = new ArrayList<>();
        final List<TaskResultHandler> done = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            final TaskResultHandler handler = new TaskResultHandler() {
                @Override
                public void onResult(String result, Context context) {
                    // Fails if the result arrives off the main thread. Calling super keeps the
                    // handler's own storage of the result, which getContent reads later.
                    assertEquals(Looper.getMainLooper(), Looper.myLooper());
                    super.onResult(result, context);
                    done.add(this);
                }

                @Override
                public void showError(Context context, int code, String desc, boolean needMsg) {
                    // Errors are recorded here instead of being shown.
                    errors.add(code + " " + desc);
                }
            };
            new BaseTask(activity, new Intent()) {
                @Override
                protected String doRequest(String... params) {
                    return new OkHttpExecuter(context).get(params[0]);
                }
            }.startParallel(handler, "https://gc.example/task");
            // count is copied into a final local because the lambda cannot capture the changing i.
            final int count = i + 1;
            MainLooper.await(() -> done.size() == count);
        }
        assertEquals(1, new JSONObject(done.get(0).getContent()).getInt("v"));
        // The failed task leaves the content null and reports one error, code 7 with the
        // server-error text.
        assertNull(done.get(1).getContent());
        assertEquals("[7 服务器错误]", errors.toString());
    }
}
