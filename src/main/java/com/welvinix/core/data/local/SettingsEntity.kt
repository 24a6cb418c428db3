/*
 * Room row for settings, unique per recordID and entityType pair, holding revision, tombstone
 * state, content hash and optional JSON payload.
 */
package com.welvinix.core.data.local

import androidx.room.Entity

@Entity(tableName = "settings", primaryKeys = ["recordID", "entityType"])
data class SettingsEntity(
    val recordID: String,
    val entityType: String,
    val revision: Long,
    val updatedAt: String,
    val tombstone: Boolean,
    val deletedAt: String?,
    val contentHash: String,
    val payloadJson: String?,
)
