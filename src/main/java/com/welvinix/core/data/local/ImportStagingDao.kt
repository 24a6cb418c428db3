/*
 * Room queries over import batches, the records staged under a batchID, and import receipts.
 */
package com.welvinix.core.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ImportStagingDao {
    /**
     * REPLACE means a second batch with the same batchID overwrites the first row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun createBatch(value: ImportBatchEntity)
    @Query("SELECT * FROM import_batches WHERE batchID = :batchID")
    suspend fun batch(batchID: String): ImportBatchEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun stageRecords(values: List<StagedRecordEntity>)
    /**
     * Sorting by recordKind then localID gives the same order on every read of a batch.
     */
    @Query("SELECT * FROM staged_records WHERE batchID = :batchID ORDER BY recordKind, localID")
    suspend fun stagedRecords(batchID: String): List<StagedRecordEntity>
    @Query("DELETE FROM staged_records WHERE batchID = :batchID")
    suspend fun clearStagedRecords(batchID: String)
    /**
     * An unknown batchID matches no row, so nothing changes and no error is raised.
     */
    @Query("UPDATE import_batches SET status = :status WHERE batchID = :batchID")
    suspend fun setBatchStatus(batchID: String, status: String)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addReceipt(value: ImportReceiptEntity)
    /**
     * LIMIT 1 has no ORDER BY, so if several receipts share a hash, which one returns is not
     * fixed; null when none match.
     */
    @Query("SELECT * FROM import_receipts WHERE contentHash = :contentHash LIMIT 1")
    suspend fun receiptByHash(contentHash: String): ImportReceiptEntity?
}
