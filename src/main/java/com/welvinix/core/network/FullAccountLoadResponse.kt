/*
 * Serializable load reply whose snapshot metadata defaults to null when the payload omits it.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

@Serializable
data class FullAccountLoadResponse(
    val status: String,
    val snapshot: FullAccountSnapshotMetadata? = null,
)
