/*
 * Room row staged under a batchID. The three-part key allows one row per recordID and entityType
 * within each batch, so different batches may each hold the same record.
 */
package com.welvinix.core.data.local

import androidx.room.Entity

@Entity(tableName = "staged_sync_records", primaryKeys = ["batchID", "recordID", "entityType"])
data class StagedRecordEntity(
    val batchID: String,
    val recordID: String,
    val entityType: String,
    val revision: Long,
    val updatedAt: String,
    val tombstone: Boolean,
    val deletedAt: String?,
    val contentHash: String,
    val provenanceID: String?,
    val payloadJson: String?,
)
