/*
 * Serializable account record; every field is required when decoding except displayName, which
 * falls back to empty.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

@Serializable
data class RegisteredAccount(
    val uid: String,
    val email: String,
    val role: String,
    val displayName: String = "",
    val createdAt: String,
    val lastSeenAt: String,
)
