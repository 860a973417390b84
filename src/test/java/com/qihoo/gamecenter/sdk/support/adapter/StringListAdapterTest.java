/*
 * Checks that StringListAdapter shows each string as one TextView row of a ListView in a
 * Robolectric activity, and that getItem returns null for an index past the end.
 */
package com.qihoo.gamecenter.sdk.support.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StringListAdapterTest {
    @Test
    public void stringsAreListedOneARow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        StringListAdapter adapter = new StringListAdapter(activity, Arrays.asList("电信一区", "网通二区"));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Runs the pending layout pass; until then the ListView has created no rows and
        // getChildCount would be 0.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getChildCount());
        assertEquals("电信一区", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("网通二区", ((TextView) list.getChildAt(1)).getText().toString());
        // Index 2 is one past the two entries; the adapter answers null there instead of throwing.
        assertNull(adapter.getItem(2));
    }
}
