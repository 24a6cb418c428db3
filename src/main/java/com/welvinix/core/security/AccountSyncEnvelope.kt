/*
 * Serializable record of one encrypted account sync payload: fixed format labels plus Base64URL
 * ciphertext, IV and timestamp.
 */
package com.welvinix.core.security

import kotlinx.serialization.Serializable

@Serializable
data class AccountSyncEnvelope(
    val version: Int = 2,
    val algorithm: String = "AES-256-GCM",
    val kdf: String = "account-key",
    val keyMode: String = "authenticated-account",
    val ciphertext: String,
    val iv: String,
    val updatedAt: String
)
