/*
 * Describes one installed file by its path, plaintext SHA-256, size and media type.
 */
package com.welvinix.core.data.sync

data class InstalledPrivateFile(
    val fileID: String,
    val relativePath: String,
    val plaintextSHA256: String,
    val byteCount: Long,
    val mediaType: String,
)
