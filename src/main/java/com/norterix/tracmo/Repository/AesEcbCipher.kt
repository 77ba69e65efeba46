/*
 * Encrypts and decrypts byte arrays with AES in ECB mode and no padding, creating a new key spec
 * and Cipher on every call, so no state is shared between calls.
 */
package com.norterix.tracmo.Repository

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object AesEcbCipher {

    fun encrypt(sSrc: ByteArray, sKey: ByteArray): ByteArray {
        val secretKeySpec = SecretKeySpec(
            sKey,
            "AES"
        )

        val cipher = Cipher.getInstance(
            "AES/ECB/NoPadding"
        )
        cipher.init(
            Cipher.ENCRYPT_MODE,
            secretKeySpec
        )

        // With NoPadding, sSrc must be a multiple of 16 bytes and the key 16, 24 or 32 bytes, or
        // the JCE throws.
        return cipher.doFinal(sSrc)
    }

    fun decrypt(sSrc: ByteArray, sKey: ByteArray): ByteArray {
        val secretKeySpec = SecretKeySpec(
            sKey,
            "AES"
        )

        val cipher = Cipher.getInstance(
            "AES/ECB/NoPadding"
        )
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKeySpec
        )

        return cipher.doFinal(sSrc)
    }
}
