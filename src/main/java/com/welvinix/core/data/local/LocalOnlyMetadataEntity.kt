/*
 * Room entity for the local_only_metadata table, one row per localID with JSON payload.
 */
package com.welvinix.core.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_only_metadata")
data class LocalOnlyMetadataEntity(
    @PrimaryKey val localID: String,
    val category: String,
    val updatedAt: String,
    val payloadJson: String,
    val encryptedFileRelativePath: String? = null,
)
