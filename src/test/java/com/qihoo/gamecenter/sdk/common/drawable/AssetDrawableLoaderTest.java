package com.qihoo.gamecenter.sdk.common.drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The shipped pack assets/360sdk_res/res_772_5.dat: images 0-3 are one image at hdpi, xhdpi, xxhdpi, xxxhdpi. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding: an empty slot decodes to nothing
public class AssetDrawableLoaderTest {
    private static final String PACK = "360sdk_res/res_772_5.dat";
    /** Image 0 with all four density nibbles: hdpi +0, xhdpi +1, xxhdpi +2, xxxhdpi +3. */
    private static final int ALL_DENSITIES = 0x45670000;
    /** An xhdpi-only image as the SDK's own ids (SettingDialogLayer's 67108962 = image 98). */
    private static final int XHDPI_98 = 0x04000062;

    private Context ctx;

    private Context at(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        ctx = RuntimeEnvironment.getApplication();
        // ctx is refreshed along with the density, because later calls in the test use the field.
        AssetDrawableLoader.initDensity(ctx); // read the density again
        return ctx;
    }

    private static int pngWidth(byte[] png) {
        // A PNG's width is a big-endian int at byte 16: an 8-byte signature, a 4-byte length and
        // "IHDR" come first.
        return ByteBuffer.wrap(png, 16, 4).getInt();
    }

    @Before
    public void setUp() {
        at("xhdpi");
    }

    @Test
    public void eachDensityReadsItsOwnImage() {
        String[] densities = {"hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
        int[] widths = {24, 32, 48, 64};
        for (int i = 0; i < densities.length; i++) {
            assertEquals(densities[i], widths[i], pngWidth(AssetDrawableLoader.readResourceBytes(at(densities[i]), PACK, ALL_DENSITIES)));
        }
        // mdpi is below every slot, so the hdpi image is used.
        assertEquals(24, pngWidth(AssetDrawableLoader.readResourceBytes(at("mdpi"), PACK, ALL_DENSITIES))); // low: hdpi first
    }

    @Test
    public void loadsScaledDrawablesAndStateBackgrounds() {
        Drawable d = AssetDrawableLoader.loadDrawable(ctx, PACK, XHDPI_98);
        assertEquals(32, d.getIntrinsicWidth());
        // an older pack name maps to the shipped pack with the same number; xhdpi art scaled up on xxhdpi
        assertEquals(48, AssetDrawableLoader.loadDrawable(at("xxhdpi"), "360sdk_res/res_771_5.dat", XHDPI_98).getIntrinsicWidth());

        View view = new View(ctx);
        // The three ids are images 98, 99 and 18, since 0x63 is 99 and 0x12 is 18. Together they
        // give a list of five states, each with a drawable.
        AssetDrawableLoader.applyStateBackground(ctx, view, XHDPI_98, 0x04000063, 0x04000012);
        StateListDrawable states = (StateListDrawable) view.getBackground();
        assertEquals(5, states.getStateCount());
        for (int i = 0; i < 5; i++) {
            assertNotNull(states.getStateDrawable(i));
        }
    }

    @Test
    public void unknownImagesAndPacksGiveNothing() {
        assertNull(AssetDrawableLoader.loadDrawable(ctx, PACK, 0));
        assertNull(AssetDrawableLoader.loadDrawable(ctx, PACK, 0x04000010)); // an empty slot of the pack
        // 0x200 is image 512, beyond the pack's table.
        assertNull(AssetDrawableLoader.loadDrawable(ctx, PACK, 0x04000200)); // past the pack's table
        assertNull(AssetDrawableLoader.readResourceBytes(ctx, PACK, 0x04000200));
        // Pack number 9 is not shipped and no mapping leads to it, so nothing loads.
        assertNull(AssetDrawableLoader.loadDrawable(ctx, "360sdk_res/res_772_9.dat", XHDPI_98));
    }
}
