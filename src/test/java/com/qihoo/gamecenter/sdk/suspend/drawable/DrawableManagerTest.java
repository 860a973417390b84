/*
 * Reads the float ball's images from the SDK's resource pack by id and builds state-list
 * backgrounds from them. NATIVE graphics mode makes Robolectric decode bitmaps for real, so the
 * widths are the images' own.
 */
package com.qihoo.gamecenter.sdk.suspend.drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The float ball's images come from the SDK's pack assets/360sdk_res/res_772_5.dat (image 98 is 32 px wide). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawableManagerTest {
    @Test
    public void readsThePacksImagesAndStateBackgrounds() {
        Context ctx = RuntimeEnvironment.getApplication();
        DrawableManager images = DrawableManager.getInstance(ctx);

        assertEquals(32, images.getBitmap(0x04000062).getWidth());
        assertNotNull(images.getDrawable(0x04000062));
        // Both an empty slot and an id beyond the table give null rather than throwing.
        assertNull(images.getBitmap(0x04000010)); // an empty slot
        assertNull(images.getDrawable(0x04000200)); // past the pack's table

        View button = new View(ctx);
        // The third id is the disabled image. With one present the background has five states;
        // without one it has four, since no state is added for an absent image.
        images.setStateDrawables(button, 0x04000062, 0x04000063, 0x04000012);
        assertEquals(5, ((StateListDrawable) button.getBackground()).getStateCount());
        images.setStateDrawables(button, 0x04000062, 0x04000063, 0x04000200); // no disabled image: no empty state
        assertEquals(4, ((StateListDrawable) button.getBackground()).getStateCount());
    }
}
