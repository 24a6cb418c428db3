/*
 * Immutable value record for a staged import batch, keeping its snapshot as raw JSON and its
 * status as unconstrained text.
 */
package com.welvinix.core.data.local

data class FullAccountImportStageEntity(
    val batchID: String,
    val ownerUID: String,
    val sourceRevision: Long,
    val contentHash: String,
    val baselineFingerprint: String,
    val snapshotJson: String,
    val createdAt: String,
    val status: String,
)
