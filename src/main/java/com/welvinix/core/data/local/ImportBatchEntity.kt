/*
 * Room row for one import batch keyed by batchID; status is plain text changed through
 * ImportStagingDao.setBatchStatus.
 */
package com.welvinix.core.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "import_batches")
data class ImportBatchEntity(
    @PrimaryKey val batchID: String,
    val kind: String,
    val ownerUID: String,
    val sourceRevision: Long,
    val contentHash: String,
    val createdAt: String,
    val status: String,
)
