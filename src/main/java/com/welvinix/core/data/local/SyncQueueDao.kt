/*
 * Room access to the sync outbox, sync state, receipts and pending conflicts. An outbox row goes
 * to inflight through markInflight and to retryableFailure through markRetry. It leaves the table
 * through remove or one of the acknowledge deletes. Times are compared as strings, so their format
 * must sort in time order.
 */
package com.welvinix.core.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncQueueDao {
    /**
     * Returns null when no state row exists for the owner.
     */
    @Query("SELECT * FROM sync_state WHERE ownerUID = :ownerUID")
    suspend fun state(ownerUID: String): SyncStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertState(value: SyncStateEntity)

    /**
     * With REPLACE, enqueueing an existing idempotencyKey overwrites that row, including its state
     * and attemptCount.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun enqueue(value: SyncOutboxEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addReceipt(value: SyncReceiptEntity)

    /**
     * Due rows have no nextAttemptAt, or one at or before now. Inflight rows are never returned.
     * The oldest createdAt rows come first, up to limit.
     */
    @Query("SELECT * FROM sync_outbox WHERE state IN ('pending', 'retryableFailure') AND (nextAttemptAt IS NULL OR nextAttemptAt <= :now) ORDER BY createdAt LIMIT :limit")
    suspend fun pending(now: String, limit: Int): List<SyncOutboxEntity>

    /**
     * Inflight rows count here, so a record that is being sent still reports true.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM sync_outbox WHERE recordID = :recordID AND entityType = :entityType AND state IN ('pending', 'retryableFailure', 'inflight'))")
    suspend fun hasPendingMutation(recordID: String, entityType: String): Boolean

    @Query("SELECT EXISTS(SELECT 1 FROM sync_outbox WHERE operation LIKE 'legacy:%' AND state IN ('pending', 'retryableFailure', 'inflight'))")
    suspend fun hasLegacyMutations(): Boolean

    /**
     * Unlike hasLegacyMutations, this returns keys in every state.
     */
    @Query("SELECT idempotencyKey FROM sync_outbox WHERE operation LIKE 'legacy:%'")
    suspend fun legacyMutationKeys(): List<String>

    /**
     * Deletes legacy rows in any state, including inflight.
     */
    @Query("DELETE FROM sync_outbox WHERE operation LIKE 'legacy:%'")
    suspend fun discardLegacyMutations()

    /**
     * Matches by key alone, whatever the operation or state.
     */
    @Query("DELETE FROM sync_outbox WHERE idempotencyKey IN (:keys)")
    suspend fun acknowledgeLegacyMutationKeys(keys: List<String>)

    @Query("SELECT * FROM sync_outbox WHERE idempotencyKey = :idempotencyKey LIMIT 1")
    suspend fun outboxItem(idempotencyKey: String): SyncOutboxEntity?

    @Query("UPDATE sync_outbox SET state = 'inflight', lastErrorCode = NULL WHERE idempotencyKey = :idempotencyKey")
    suspend fun markInflight(idempotencyKey: String)

    /**
     * Each call adds one to attemptCount, so 2 becomes 3. The row is skipped by pending until
     * nextAttemptAt is reached.
     */
    @Query("UPDATE sync_outbox SET state = 'retryableFailure', attemptCount = attemptCount + 1, nextAttemptAt = :nextAttemptAt, lastErrorCode = :errorCode WHERE idempotencyKey = :idempotencyKey")
    suspend fun markRetry(idempotencyKey: String, nextAttemptAt: String, errorCode: String)

    @Query("DELETE FROM sync_outbox WHERE idempotencyKey = :idempotencyKey")
    suspend fun remove(idempotencyKey: String)

    /**
     * Only open rows whose hash matches are deleted. A newer edit with a different hash stays
     * queued.
     */
    @Query("DELETE FROM sync_outbox WHERE recordID = :recordID AND entityType = :entityType AND contentHash = :contentHash AND state IN ('pending', 'retryableFailure', 'inflight')")
    suspend fun acknowledgeMatchingRecord(recordID: String, entityType: String, contentHash: String)

    /**
     * Deletes open rows of every record with createdAt at or before includedThrough.
     */
    @Query("DELETE FROM sync_outbox WHERE createdAt <= :includedThrough AND state IN ('pending', 'retryableFailure', 'inflight')")
    suspend fun acknowledgeThrough(includedThrough: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addConflict(value: PendingConflictEntity)

    /**
     * Room re-emits the list whenever pending_conflicts changes, with the newest detectedAt first.
     */
    @Query("SELECT * FROM pending_conflicts ORDER BY detectedAt DESC")
    fun observeConflicts(): Flow<List<PendingConflictEntity>>
}
