/*
 * Immutable value record of one import result, keyed by owner, content hash and batch, with
 * resulting revision.
 */
package com.welvinix.core.data.local

data class FullAccountImportReceiptEntity(
    val ownerUID: String,
    val contentHash: String,
    val batchID: String,
    val snapshotID: String,
    val resultingRevision: Long,
    val changedRecordCount: Int,
    val importedAt: String,
)
