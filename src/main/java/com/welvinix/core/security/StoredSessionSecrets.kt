/*
 * Serializable record of one stored session: its access and refresh tokens, session id, expiry
 * strings and user.
 */
package com.welvinix.core.security

import kotlinx.serialization.Serializable

@Serializable
data class StoredSessionSecrets(
    val accessToken: String,
    val refreshToken: String,
    val sessionId: String,
    val accessExpiresAt: String,
    val refreshExpiresAt: String,
    val user: StoredSessionUser,
)
