/*
 * Carries two required, non-nullable strings, status and credentialId, through
 * kotlinx.serialization.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PasskeyRevocation(
    val status: String,
    val credentialId: String,
)
