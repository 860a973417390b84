/*
 * Checks that with the context set to null, getContext gives back Robolectric's application as the
 * very same instance.
 */
package com.qihoo.gamecenter.sdkdownload.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class AppContextHolderTest {

    @Test
    public void withNoContextSetTheApplicationIsGiven() {
        AppContextHolder.setContext(null);
        assertSame(RuntimeEnvironment.getApplication(), AppContextHolder.getContext());
    }
}
