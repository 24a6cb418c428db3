/*
 * Immutable value holding one private file's owner, snapshot, relative path, plaintext digest,
 * byte size and media type.
 */
package com.welvinix.core.data.local

data class FullAccountPrivateFileEntity(
    val ownerUID: String,
    val fileID: String,
    val snapshotID: String,
    val relativePath: String,
    val plaintextSHA256: String,
    val byteCount: Long,
    val mediaType: String,
)
