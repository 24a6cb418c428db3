package com.welvinix.app

import java.nio.file.Path

/** An imported private file that is staged at a temporary path. */
data class StagedPrivateImport(
    val fileID: String,
    val category: String,
    val originalFilename: String,
    val mediaType: String,
    val plaintextSHA256: String,
    val byteCount: Long,
    internal val temporary: Path,
)
