/*
 * Checks that the DiagnoseTool singleton passes the activity, callback and params unchanged to
 * whatever delegate is set, and shows a toast instead when the delegate is null. The delegate is
 * shared state, so the test clears it at the start and again at the end to keep other tests
 * unaffected.
 */
package com.qihoo.gamecenter.sdk.common.diagnose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.qihoo.gamecenter.sdk.support.netdiagnose.task.NetDiagnoseTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiagnoseToolTest {
    @Test
    public void runsTheDelegateOrSaysItIsMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> seen = new ArrayList<>();
        // An empty callback, because only its identity is compared.
        NetDiagnoseTask.Callback2 cb = new NetDiagnoseTask.Callback2() {
            @Override
            public void onMessage(String msg) {
            }

            @Override
            public void onResult(boolean success, String output) {
            }
        };
        DiagnoseParams params = new DiagnoseParams();

        DiagnoseTool.getInstance().setDelegate(null);
        DiagnoseTool.getInstance().diagnose(activity, cb, params);
        // The toast the tool shows when no delegate is set.
        assertEquals("网络诊断工具未初始化！", ShadowToast.getTextOfLatestToast());

        DiagnoseTool.getInstance().setDelegate((a, c, p) -> {
            seen.add(a);
            seen.add(c);
            seen.add(p);
        });
        DiagnoseTool.getInstance().diagnose(activity, cb, params);
        // Three entries mean the delegate ran exactly once.
        assertEquals(3, seen.size());
        assertSame(activity, seen.get(0));
        assertSame(cb, seen.get(1));
        assertSame(params, seen.get(2));
        // Clears the shared delegate so later tests do not reach this lambda.
        DiagnoseTool.getInstance().setDelegate(null);
    }
}
