/*
 * Runs AES/GCM/NoPadding with 128-bit tags. Encrypt lets the provider pick the IV during init and
 * requires it to be 12 bytes. Decrypt requires the same IV length before it rebuilds the GCM
 * parameters.
 */
package com.welvinix.core.security

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AesGcmPayloadCodec {
    fun encrypt(key: SecretKey, plaintext: ByteArray): EncryptedPayload {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // In GCM, doFinal appends the 16-byte authentication tag to the ciphertext.
        val ciphertext = cipher.doFinal(plaintext)
        val iv = requireNotNull(cipher.iv)

        require(iv.size == 12) {
            "El proveedor AES-GCM debe generar un vector de 12 bytes."
        }

        return EncryptedPayload(iv = iv, ciphertext = ciphertext)
    }

    fun decrypt(key: SecretKey, payload: EncryptedPayload): ByteArray {
        require(payload.iv.size == 12) {
            "El vector AES-GCM debe tener 12 bytes."
        }

        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(TAG_LENGTH_BITS, payload.iv)
        )
        // A wrong key, IV or altered ciphertext makes doFinal throw instead of returning data.
        return cipher.doFinal(payload.ciphertext)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val TAG_LENGTH_BITS = 128
    }
}
