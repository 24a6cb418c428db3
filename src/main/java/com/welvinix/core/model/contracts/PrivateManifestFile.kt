/*
 * Describes one private file by its plaintext hash and size, its linked record IDs, and where it
 * is stored.
 */
package com.welvinix.core.model.contracts

data class PrivateManifestFile(
    val fileID: String,
    val category: String,
    val recordIDs: List<String>,
    val displayName: String,
    val mediaType: String,
    val plaintextSHA256: String,
    val byteCount: Long,
    val storage: PrivateFileStorage
)
