package com.welvinix.core.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per owner. localGeneration counts queued local mutations; remoteRevision is the last
 * revision seen on the server.
 */
@Entity(tableName = "sync_state")
data class SyncStateEntity(
    @PrimaryKey val ownerUID: String,
    val remoteRevision: Long,
    val localGeneration: Long,
    val activeSnapshotID: String?,
    val lastPulledAt: String?,
    val lastPushedAt: String?,
)
