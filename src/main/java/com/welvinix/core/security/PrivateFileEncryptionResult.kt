/*
 * Result of encrypting a private file: format label, ciphertext hash and size.
 */
package com.welvinix.core.security

data class PrivateFileEncryptionResult(
    val cipherFormat: String,
    val ciphertextSHA256: String,
    val ciphertextByteCount: Long,
)
