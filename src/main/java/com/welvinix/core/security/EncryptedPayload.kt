package com.welvinix.core.security

/**
 * AES-GCM output: the 12-byte IV and the ciphertext with its 16-byte tag appended. Callers build it
 * positionally, so the order stays iv, ciphertext.
 */
class EncryptedPayload(
    val iv: ByteArray,
    val ciphertext: ByteArray,
)
