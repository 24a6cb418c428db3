/*
 * Room entity for logbook_records: one row per recordID with revision, tombstone, hash and
 * optional JSON payload.
 */
package com.welvinix.core.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "logbook_records")
data class LogbookRecordEntity(
    @PrimaryKey val recordID: String,
    val entityType: String,
    val revision: Long,
    val updatedAt: String,
    val tombstone: Boolean,
    val deletedAt: String?,
    val contentHash: String,
    val provenanceID: String?,
    val operationalDate: String?,
    val payloadJson: String?,
)
