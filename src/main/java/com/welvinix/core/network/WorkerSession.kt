package com.welvinix.core.network

import kotlinx.serialization.Serializable

/**
 * Reply of every sign-in, refresh and passkey assertion. The expiries are ISO-8601 instants kept as
 * text; an unparseable one counts as expired.
 */
@Serializable
data class WorkerSession(
    val token: String,
    val refreshToken: String,
    val sessionId: String,
    val accessExpiresAt: String,
    val refreshExpiresAt: String,
    val user: WorkerUser,
)
