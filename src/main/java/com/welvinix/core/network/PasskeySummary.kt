/*
 * Serializable passkey record; lastUsedAt becomes null when the field is absent.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PasskeySummary(
    val id: String,
    val label: String,
    val createdAt: String,
    val lastUsedAt: String? = null
)
