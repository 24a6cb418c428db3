/*
 * Room row for an import receipt, which ImportStagingDao.receiptByHash finds by its contentHash.
 */
package com.welvinix.core.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "import_receipts")
data class ImportReceiptEntity(
    @PrimaryKey val receiptID: String,
    val sourceID: String,
    val contentHash: String,
    val importedAt: String,
    val resultingGeneration: Long,
    val changedRecordCount: Int,
)
