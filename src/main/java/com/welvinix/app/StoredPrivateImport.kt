package com.welvinix.app

/** An imported private file that is stored at a relative path. */
data class StoredPrivateImport(
    val fileID: String,
    val category: String,
    val originalFilename: String,
    val mediaType: String,
    val plaintextSHA256: String,
    val byteCount: Long,
    val relativePath: String,
)
