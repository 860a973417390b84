/*
 * Checks that wrapping a container activity in FontSizeControl resets the activity's font scale to
 * 1.0 when the control is built. It also checks that the control forwards onCreateControl and
 * onDestroyControl to the activity, in that order. Container records only those two callbacks in
 * its steps list.
 */
package com.qihoo.gamecenter.sdk.login.plugin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.common.ActivityControl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FontSizeControlTest {
    /** A container activity as FontSizeControl sees it: an Activity that is its pages' base control. */
    public static class Container extends Activity implements ActivityControl {
        /**
         * Only create and destroy append here; the other ActivityControl callbacks do nothing, so
         * the list shows just the forwarded pair.
         */
        final List<String> steps = new ArrayList<>();

        public void onCreateControl(Bundle state) { steps.add("create"); }
        public void onResumeControl() { }
        public void onPauseControl() { }
        public void onDestroyControl() { steps.add("destroy"); }
        public void onBackPressedControl() { }
        public void onActivityResultControl(int requestCode, int resultCode, Intent data) { }
        public void onWindowFocusChangedControl(boolean hasFocus) { }
        public void onNewIntentControl(Intent intent) { }
    }

    @Test
    public void controlKeepsTheFontScaleAndPassesTheLifecycleOn() {
        Container container = Robolectric.buildActivity(Container.class).setup().get();
        // Copies the current configuration so that only fontScale changes.
        Configuration large = new Configuration(container.getResources().getConfiguration());
        large.fontScale = 1.3f;
        // The scale is 1.3 before the control exists, so the 1.0 checked afterwards can come only
        // from the FontSizeControl constructor.
        container.getResources().updateConfiguration(large, container.getResources().getDisplayMetrics());

        FontSizeControl control = new FontSizeControl(container);
        assertEquals(1.0f, container.getResources().getConfiguration().fontScale, 0.001f);
        control.onCreateControl(null);
        control.onDestroyControl();
        // Forwarding keeps call order: create first, then destroy.
        assertEquals("[create, destroy]", container.steps.toString());
    }
}
