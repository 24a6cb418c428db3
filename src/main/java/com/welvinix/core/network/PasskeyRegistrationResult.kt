/*
 * Holds three required, non-nullable strings that kotlinx.serialization encodes and decodes
 * together.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PasskeyRegistrationResult(
    val status: String,
    val credentialId: String,
    val userHandle: String,
)
