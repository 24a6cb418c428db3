/*
 * Immutable value for one indexed ciphertext chunk of an upload request.
 */
package com.welvinix.core.data.local

/**
 * Generated equals and hashCode compare the ciphertext array by reference, not by its bytes.
 */
data class FullAccountUploadChunkEntity(
    val requestID: String,
    val chunkIndex: Int,
    val ciphertext: ByteArray,
    val ciphertextSHA256: String,
    val byteCount: Int,
)
