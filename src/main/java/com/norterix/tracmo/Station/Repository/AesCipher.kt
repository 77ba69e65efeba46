/*
 * Encrypts and decrypts raw byte arrays with AES in CBC mode without padding, building the IV by
 * repeating a short seed. Both directions use the same key, IV and cipher setup, so bytes from
 * encrypt come back from decrypt when called with the same key and seed.
 */
package com.norterix.tracmo.Station.Repository

import com.google.common.primitives.Bytes
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AesCipher{

    fun decrypt(sSrc: ByteArray, sKey: ByteArray, ivSet: ByteArray): ByteArray {
        val skc = SecretKeySpec(sKey, "AES")
        val ivps = IvParameterSpec(expandIv(ivSet))
        // With NoPadding, sSrc must be a multiple of 16 bytes or doFinal throws. The seed must be
        // 2 bytes, so that eight copies make a 16-byte IV; otherwise init throws.
        val cipher = Cipher.getInstance("AES/CBC/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, skc, ivps)
        }
        return cipher.doFinal(sSrc)
    }

    fun encrypt(sSrc: ByteArray, sKey: ByteArray, ivSet: ByteArray): ByteArray {
        val skc = SecretKeySpec(sKey, "AES")
        val ivps = IvParameterSpec(expandIv(ivSet))
        val cipher = Cipher.getInstance("AES/CBC/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, skc, ivps)
        }
        return cipher.doFinal(sSrc)
    }

    // Repeats the given IV bytes eight times to build the full IV
    private fun expandIv(iv: ByteArray): ByteArray {
        var result = ByteArray(0)
        for (i in 1..8) {
            result =  Bytes.concat(result, iv)
        }
        return result
    }
}
