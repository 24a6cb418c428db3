/*
 * Room entity for calendar_records, with one row per record keyed by recordID, carrying a
 * revision, a content hash and an optional JSON payload.
 */
package com.welvinix.core.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "calendar_records",
    indices = [
        Index(value = ["entityType"]),
        Index(value = ["operationalDate"]),
        Index(value = ["deletedAt"]),
    ],
)
/**
 * The tombstone flag and the nullable deletedAt are separate columns, and only deletedAt is
 * indexed.
 */
data class CalendarRecordEntity(
    @PrimaryKey
    val recordID: String,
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
