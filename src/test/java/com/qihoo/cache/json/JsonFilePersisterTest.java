/*
 * Stores two values through the shared persister instance, then builds a second instance by
 * reflection and reads them back from it, so the values must outlive the instance that wrote them;
 * a key that was never written reads back as null.
 */
package com.qihoo.cache.json;

import com.qihoo.sdk.report.ReportTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class JsonFilePersisterTest {

    @Test
    public void valuesAreKeptInTheAppKeysFile() {
        ReportTestSupport.reset();
        JsonFilePersister.getInstance().putValue("depth", 3L).putValue("referer", "MainActivity");

        // The private constructor is called directly, so this instance shares no in-memory state
        // with getInstance(); it can only see what the first instance persisted.
        JsonFilePersister reopened = ReflectionHelpers.callConstructor(JsonFilePersister.class);
        assertEquals(Long.valueOf(3), reopened.getLong("depth"));
        assertEquals("MainActivity", reopened.getString("referer"));
        assertNull(reopened.getString("none"));
    }
}
