/*
 * Serializable pairing of a WorkerUser with a renewable-session flag; neither has a default.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

@Serializable
public data class CurrentWorkerSession(
    public val renewableSession: Boolean,
    public val user: WorkerUser,
)
