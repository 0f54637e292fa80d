/*
 * Checks that init loads the native library and that version and build then both give non-empty
 * text.
 */
package com.Zalvilor.jni;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZalvilorTest {
    @Test
    public void initLoadsTheLibrary() {
        assertTrue(Zalvilor.init());
        assertFalse(Zalvilor.version().isEmpty());
        assertFalse(Zalvilor.build().isEmpty());
    }
}
