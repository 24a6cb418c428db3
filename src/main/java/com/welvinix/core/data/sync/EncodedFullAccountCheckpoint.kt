/*
 * Holds one encoded checkpoint, and only code in this module can construct it.
 */
package com.welvinix.core.data.sync

data class EncodedFullAccountCheckpoint internal constructor(
    val ownerUID: String,
    val snapshotID: String,
    val revision: Long,
    val contentHash: String,
    val envelopeJson: String,
)
