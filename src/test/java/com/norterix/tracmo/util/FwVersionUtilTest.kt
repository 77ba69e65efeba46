/*
 * Checks isFwVersionSupported: versions with minor 4 or above pass, even with spaces around the
 * parts. A minor-3 version with four parts fails, and so does a bare major number.
 */
package com.norterix.tracmo.util

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FwVersionUtilTest {
    @Test
    fun firmwareFromMinorFourOnIsSupported() {
        assertTrue(isFwVersionSupported("1.4.0"))
        assertTrue(isFwVersionSupported(" 2 . 10 . 1"))
        assertFalse(isFwVersionSupported("1.3.9.0408"))
        assertFalse(isFwVersionSupported("1"))
    }
}
