/*
 * Describes one file on disk by its ID, category, plaintext SHA-256 and size in bytes.
 */
package com.welvinix.core.data.sync

import java.nio.file.Path

data class FullAccountSourceFile(
    val fileID: String,
    val source: Path,
    val category: String,
    val plaintextSHA256: String,
    val byteCount: Long,
)
