/*
 * Round-trips alert settings between LegacyAdvSetting and the four-hex-byte string of
 * TracMoAdvSetting, in both directions. It also checks that AccessTokenHelper takes device_id from
 * a JWT's payload, encoded either as standard padded Base64 or as URL-safe Base64 without padding.
 */
package com.norterix.tracmo.constant

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsCodecTest {
    @Test
    fun alertSettingsPackIntoFourHexBytesAndBack() {
        assertEquals("00080101", legacyToTracMoAdvSetting(LegacyAdvSetting(-8000000, 0)).alertInfo)
        assertEquals(LegacyAdvSetting(8100000, 0), tracMoToLegacyAdvSetting(TracMoAdvSetting("03080101")))
        // each flag keeps its place through both conversions, and so do the two repeat intervals
        for (legacy in listOf(LegacyAdvSetting(8101010, 110), LegacyAdvSetting(-5010101, 1203), LegacyAdvSetting(8111111, 0))) {
            // Each legacy value must come back equal after converting to the hex form and back.
            assertEquals(legacy, tracMoToLegacyAdvSetting(legacyToTracMoAdvSetting(legacy)))
        }
    }

    @Test
    fun theAccessTokenNamesThePhoneItWasIssuedTo() {
        val payload = """{"app_id":"tracmo","username":"a@b.c","device_id":"a@b.cPixel","scope":"user","exp":2,"iat":1}"""
        // Only the middle part carries data; decodeAccessToken must return its device_id.
        val token = "e30=." + Base64.encodeToString(payload.toByteArray(), Base64.NO_WRAP) + ".c2ln"
        assertEquals("a@b.cPixel", AccessTokenHelper.decodeAccessToken(token))
        // a JWT's payload is URL-safe Base64: this name's "ë" gives a '_' there
        val named = payload.replace("a@b.cPixel", "Zoë Pixel").toByteArray()
        // NO_PADDING drops the trailing '=', so the decoder must also accept unpadded URL-safe
        // input.
        val urlSafe = "e30." + Base64.encodeToString(named, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".c2ln"
        assertEquals("Zoë Pixel", AccessTokenHelper.decodeAccessToken(urlSafe))
    }
}
