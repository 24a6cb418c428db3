/*
 * Carries the decoded result of an account status lookup; only status and requestId must be
 * present, and any other field missing from the payload decodes as null.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

/**
 * Keys match property names exactly, including the casing of snapshotID and sourceInstallationID.
 */
@Serializable
data class FullAccountStatusLookup(
    val status: String,
    val requestId: String,
    val snapshotID: String? = null,
    val syncEpoch: String? = null,
    val expectedRevision: Long? = null,
    val committedRevision: Long? = null,
    val schemaVersion: Int? = null,
    val contentHash: String? = null,
    val chunkManifestHash: String? = null,
    val chunkCount: Int? = null,
    val ciphertextByteCount: Long? = null,
    val sourceInstallationID: String? = null,
    val cipherFormat: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val receivedChunks: Int? = null,
    val receivedBytes: Long? = null
)
