/*
 * Starts two container pages as a logged-in host. Function code 2087 must show a SettingView as
 * the root of its content. Code 2098, started through Containers.call with a result collector,
 * shows a dialog: clicking the last child of its alert layout must return exactly one empty string
 * and finish the dialog.
 */
package com.qihoo.gamecenter.sdk.suspend.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.testsupport.Containers;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingPagesTest {
    @After
    public void tearDown() {
        Containers.closeAll();
    }

    @Test
    public void settingsPageShowsItsViewAndTheDialogsButtonCallsBackAndCloses() {
        Activity host = Containers.host();
        Containers.logIn(host);
        ContainerActivity settings = Containers.start(new Intent().putExtra("function_code", 2087)
                .putExtra("screen_orientation", false));
        assertTrue(((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0) instanceof SettingView);

        List<String> results = new ArrayList<>();
        ContainerActivity dialog = Containers.start(Containers.call(2098, results::add));
        // The dialog's content holds a scroll container whose first child is the alert layout.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        LinearLayout alert = (LinearLayout) scroll.getChildAt(0);
        // The alert's last child is the button whose click sends the result and closes the dialog.
        alert.getChildAt(alert.getChildCount() - 1).performClick();
        assertEquals(1, results.size());
        assertEquals("", results.get(0));
        assertTrue(dialog.isFinishing());
    }
}
