/*
 * Bundles snapshot metadata fields into one immutable value that kotlinx.serialization can encode
 * and decode.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

/**
 * Property names serve as serialized keys and no property has a default, so every key is required
 * when decoding.
 */
@Serializable
data class FullAccountSnapshotMetadata(
    val status: String,
    val snapshotID: String,
    val syncEpoch: String,
    val revision: Long,
    val schemaVersion: Int,
    val contentHash: String,
    val chunkManifestHash: String,
    val chunkCount: Int,
    val ciphertextByteCount: Long,
    val sourceInstallationID: String,
    val committedAt: String
)
