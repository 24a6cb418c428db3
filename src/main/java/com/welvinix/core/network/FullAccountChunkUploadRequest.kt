/*
 * Carries one chunk's ciphertext as base64url text with its SHA-256 digest, tagged by request ID
 * and chunk index.
 */
package com.welvinix.core.network

data class FullAccountChunkUploadRequest(
    val requestId: String,
    val chunkIndex: Int,
    val ciphertextBase64Url: String,
    val ciphertextSHA256: String,
)
