/*
 * Holds one upload status record in a form that kotlinx.serialization can encode and decode, with
 * progress counters alongside revision and content checks.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

/**
 * Decoding fails when any field without a default is missing, while absent committedRevision,
 * receivedChunks and receivedBytes become null or zero.
 */
@Serializable
data class FullAccountUploadStatus(
    val status: String,
    val requestId: String,
    val snapshotID: String,
    val syncEpoch: String,
    val expectedRevision: Long,
    val committedRevision: Long? = null,
    val schemaVersion: Int,
    val contentHash: String,
    val chunkManifestHash: String,
    val chunkCount: Int,
    val ciphertextByteCount: Long,
    val sourceInstallationID: String,
    val cipherFormat: String,
    val createdAt: String,
    val updatedAt: String,
    val receivedChunks: Int = 0,
    val receivedBytes: Long = 0
)
