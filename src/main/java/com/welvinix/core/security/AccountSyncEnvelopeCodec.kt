/*
 * Encrypts and decrypts account data inside a labelled envelope. Encrypt turns a Base64URL account
 * key into an AES key, encrypts with AesGcmPayloadCodec and Base64URL-encodes the IV and
 * ciphertext. Decrypt first rejects any envelope whose version or labels differ from the defaults,
 * then reverses the encoding and checks the plaintext size again.
 */
package com.welvinix.core.security

import java.util.Base64

import javax.crypto.spec.SecretKeySpec

class AccountSyncEnvelopeCodec(
    private val aes: AesGcmPayloadCodec = AesGcmPayloadCodec()
) {
    fun encrypt(accountKey: String, plaintext: ByteArray, updatedAt: String): AccountSyncEnvelope {
        // Plaintext must hold from 1 byte up to 64 MiB, which is 67,108,864 bytes.
        require(plaintext.isNotEmpty() && plaintext.size <= MAXIMUM_PLAINTEXT_BYTES)
        val key = SecretKeySpec(decodeKey(accountKey), "AES")
        val encrypted = aes.encrypt(key, plaintext)
        return AccountSyncEnvelope(
            ciphertext = encode(encrypted.ciphertext),
            iv = encode(encrypted.iv),
            updatedAt = updatedAt
        )
    }

    fun decrypt(accountKey: String, envelope: AccountSyncEnvelope): ByteArray {
        require(envelope.version == 2 && envelope.algorithm == "AES-256-GCM")
        require(envelope.kdf == "account-key")
        require(envelope.keyMode == "authenticated-account")
        val key = SecretKeySpec(decodeKey(accountKey), "AES")
        val encrypted = EncryptedPayload(decode(envelope.iv), decode(envelope.ciphertext))
        val plaintext = aes.decrypt(key, encrypted)
        require(plaintext.isNotEmpty() && plaintext.size <= MAXIMUM_PLAINTEXT_BYTES)
        return plaintext
    }

    private fun decodeKey(value: String): ByteArray =
        decode(value).also {
            // A 256-bit key is 32 bytes, which is 43 characters of unpadded Base64URL.
            require(it.size == 32) { "La clave de cuenta debe tener 256 bits." }
        }

    private fun encode(value: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value)

    // Accepts only unpadded Base64URL that re-encodes to exactly the same text.
    private fun decode(value: String): ByteArray {
        require(value.isNotBlank() && !value.contains('=') && value.none(Char::isWhitespace))
        // Rejecting every other spelling means each byte array has only one accepted text form.
        return Base64.getUrlDecoder().decode(value).also { require(encode(it) == value) { "Base64URL no canónico." } }
    }

    private companion object {
        const val MAXIMUM_PLAINTEXT_BYTES = 64 * 1024 * 1024
    }
}
