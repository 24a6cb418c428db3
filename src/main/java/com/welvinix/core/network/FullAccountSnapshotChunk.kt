/*
 * Carries one numbered chunk of a snapshot payload as plain strings and numbers that
 * kotlinx.serialization can encode and decode.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

/**
 * The serialization plugin generates the serializer, and each property name becomes its encoded
 * key.
 */
@Serializable
data class FullAccountSnapshotChunk(
    val status: String,
    val syncEpoch: String,
    val revision: Long,
    val chunkIndex: Int,
    val ciphertextBase64Url: String,
    val ciphertextSHA256: String,
    val byteCount: Int
)
