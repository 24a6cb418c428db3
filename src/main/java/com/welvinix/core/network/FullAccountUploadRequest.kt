/*
 * Carries the metadata for starting a chunked full-account snapshot upload: identifiers, expected
 * revision, content and manifest hashes, chunk count and ciphertext size.
 */
package com.welvinix.core.network

data class FullAccountUploadRequest(
    val requestId: String,
    val snapshotID: String,
    val syncEpoch: String,
    val expectedRevision: Long,
    val schemaVersion: Int = 4,
    val contentHash: String,
    val chunkManifestHash: String,
    val chunkCount: Int,
    val ciphertextByteCount: Long,
    val sourceInstallationID: String,
    val cipherFormat: String = "mi-progra-account-data-v2"
)
