/*
 * Room table of sync conflicts waiting to be resolved, holding the local and remote copies of one
 * record as JSON text.
 */
package com.welvinix.core.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "pending_conflicts",
    indices = [Index(value = ["recordID", "entityType"], unique = true)],
)
data class PendingConflictEntity(
    @PrimaryKey
    val conflictID: String,
    val recordID: String,
    val entityType: String,
    val localRecordJson: String,
    val remoteRecordJson: String,
    val detectedAt: String,
    val reason: String,
)
