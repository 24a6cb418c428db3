/*
 * Maps file IDs to filesystem paths under one recovery ID.
 */
package com.welvinix.core.data.sync

import java.nio.file.Path

data class FullAccountPrivateFileRecovery(
    val recoveryID: String,
    val filesByID: Map<String, Path>,
)
