/*
 * Wraps a PasskeySummary list so it serializes as an object with a passkeys field.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PasskeyList(
    val passkeys: List<PasskeySummary>
)
