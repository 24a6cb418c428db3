/*
 * Reports the status of one chunk within a request, keyed by request ID and chunk index, along
 * with the chunk's byte count and ciphertext SHA-256 digest, as a kotlinx-serializable value.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

@Serializable
data class FullAccountChunkReceipt(
    val status: String,
    val requestId: String,
    val chunkIndex: Int,
    val byteCount: Int,
    val ciphertextSHA256: String,
)
