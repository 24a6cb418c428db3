/*
 * Serializable reply to a full-account commit, holding a status string and required snapshot
 * metadata.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

@Serializable
data class FullAccountCommitResponse(
    val status: String,
    val snapshot: FullAccountSnapshotMetadata,
)
