/*
 * Room DAO over the full-account tables: per-owner records and private files, history checkpoints,
 * upload sessions with their chunks, import receipts and stages, and a per-owner head row. Every
 * method is suspend and runs one statement. Inserts replace on conflict, so writing an existing
 * key overwrites that row. No method carries @Transaction, so a sequence such as deleting an
 * owner's records and then inserting new ones is atomic only if the caller wraps it in a
 * transaction.
 */
package com.welvinix.core.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FullAccountDao {
    /**
     * Ordering by orderIndex returns rows in their stored sequence, and an owner with no rows
     * gives an empty list.
     */
    @Query("SELECT * FROM full_account_records WHERE ownerUID = :ownerUID ORDER BY orderIndex ASC")
    suspend fun records(ownerUID: String): List<FullAccountRecordEntity>

    @Query("SELECT * FROM full_account_private_files WHERE ownerUID = :ownerUID ORDER BY orderIndex ASC")
    suspend fun privateFiles(ownerUID: String): List<FullAccountPrivateFileEntity>

    /**
     * ownerUID and kind form the checkpoint table's primary key, so at most one row matches; null
     * means none is stored.
     */
    @Query("SELECT * FROM full_account_history_checkpoints WHERE ownerUID = :ownerUID AND kind = :kind")
    suspend fun checkpoint(ownerUID: String, kind: String): FullAccountCheckpointEntity?

    @Query("SELECT * FROM full_account_upload_sessions WHERE requestID = :requestID")
    suspend fun upload(requestID: String): FullAccountUploadEntity?

    @Query("SELECT * FROM full_account_upload_sessions WHERE ownerUID = :ownerUID AND state IN ('PREPARED','UPLOADING') ORDER BY createdAt DESC LIMIT 1")
    suspend fun pendingUpload(ownerUID: String): FullAccountUploadEntity?

    @Query("SELECT * FROM full_account_upload_sessions WHERE ownerUID = :ownerUID AND state = 'COMMITTED' ORDER BY createdAt DESC LIMIT 1")
    suspend fun latestCommittedUpload(ownerUID: String): FullAccountUploadEntity?

    @Query("SELECT * FROM full_account_upload_chunks WHERE requestID = :requestID ORDER BY chunkIndex ASC")
    suspend fun uploadChunks(requestID: String): List<FullAccountUploadChunkEntity>

    /**
     * There is no ORDER BY, so if several receipts share an owner and hash, which one is returned
     * is unspecified; null means no receipt for that content.
     */
    @Query("SELECT * FROM full_account_import_receipts WHERE ownerUID = :ownerUID AND contentHash = :contentHash LIMIT 1")
    suspend fun receipt(ownerUID: String, contentHash: String): FullAccountImportReceiptEntity?

    @Query("SELECT * FROM full_account_import_receipts WHERE batchID = :batchID LIMIT 1")
    suspend fun receiptByBatch(batchID: String): FullAccountImportReceiptEntity?

    @Query("SELECT * FROM full_account_import_stages WHERE ownerUID = :ownerUID AND contentHash = :contentHash AND status = 'STAGED' ORDER BY updatedAt DESC LIMIT 1")
    suspend fun stageByHash(ownerUID: String, contentHash: String): FullAccountImportStageEntity?

    @Query("SELECT * FROM full_account_import_stages WHERE batchID = :batchID")
    suspend fun stage(batchID: String): FullAccountImportStageEntity?

    @Query("SELECT * FROM full_account_head WHERE ownerUID = :ownerUID")
    suspend fun head(ownerUID: String): FullAccountHeadEntity?

    @Query("SELECT ownerUID FROM full_account_head WHERE ownerUID != :ownerUID LIMIT 1")
    suspend fun otherHeadOwner(ownerUID: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertRecords(values: List<FullAccountRecordEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertPrivateFiles(values: List<FullAccountPrivateFileEntity>)
    /**
     * REPLACE swaps out the single row for the same owner and kind, so each checkpoint write
     * supersedes the previous one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertCheckpoint(value: FullAccountCheckpointEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertUpload(value: FullAccountUploadEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertUploadChunks(values: List<FullAccountUploadChunkEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertReceipt(value: FullAccountImportReceiptEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertStage(value: FullAccountImportStageEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertHead(value: FullAccountHeadEntity)

    /**
     * attemptIncrement is added to the stored count, so 0 changes the state without counting an
     * attempt, and a count of 2 with an increment of 1 becomes 3. lastAttemptAt and lastErrorCode
     * are overwritten on every call, so a null errorCode clears the previous code. An unknown
     * requestID updates no rows.
     */
    @Query("UPDATE full_account_upload_sessions SET state = :state, attemptCount = attemptCount + :attemptIncrement, lastAttemptAt = :attemptedAt, lastErrorCode = :errorCode WHERE requestID = :requestID")
    suspend fun updateUploadState(requestID: String, state: String, attemptIncrement: Int, attemptedAt: String, errorCode: String?)

    /**
     * Any status other than 'STAGED' hides the stage from stageByHash, which matches only that
     * status.
     */
    @Query("UPDATE full_account_import_stages SET status = :status WHERE batchID = :batchID")
    suspend fun setStageStatus(batchID: String, status: String)

    /**
     * Deletes by owner only, so rows that belong to other owners stay untouched.
     */
    @Query("DELETE FROM full_account_records WHERE ownerUID = :ownerUID")
    suspend fun deleteRecords(ownerUID: String)

    @Query("DELETE FROM full_account_private_files WHERE ownerUID = :ownerUID")
    suspend fun deletePrivateFiles(ownerUID: String)

    @Query("DELETE FROM full_account_history_checkpoints WHERE ownerUID = :ownerUID AND kind = :kind")
    suspend fun deleteCheckpoint(ownerUID: String, kind: String)

    /**
     * This delete and deleteUploadChunks each touch one table; the DAO has no single call that
     * removes both a session and its chunks.
     */
    @Query("DELETE FROM full_account_upload_sessions WHERE requestID = :requestID")
    suspend fun deleteUpload(requestID: String)

    @Query("DELETE FROM full_account_upload_chunks WHERE requestID = :requestID")
    suspend fun deleteUploadChunks(requestID: String)

    @Query("DELETE FROM full_account_import_stages WHERE batchID = :batchID")
    suspend fun deleteStage(batchID: String)
}
