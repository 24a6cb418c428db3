/*
 * Serializable user details nested inside each stored session's secrets.
 */
package com.welvinix.core.security

import kotlinx.serialization.Serializable

@Serializable
data class StoredSessionUser(
    val uid: String,
    val email: String,
    val name: String,
    val provider: String,
)
