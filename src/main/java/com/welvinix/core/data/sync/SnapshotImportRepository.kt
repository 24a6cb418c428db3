/*
 * Imports account snapshots in two transactional steps. stage checks the owner and private-data
 * exclusion, validates each record, and hashes the whole snapshot; it returns false when an import
 * receipt with that hash already exists, and otherwise writes a batch plus its staged records.
 * promote reads a staged batch back and asks SnapshotMergePlanner what to do with each record,
 * given the local copy and its pending-mutation flag. It then applies the record, acknowledges it,
 * keeps the local copy, or files a conflict, and finally advances sync state, writes a receipt,
 * marks the batch promoted and clears staging. A batch ID must be staged before it can be
 * promoted.
 */
package com.welvinix.core.data.sync

import androidx.room.withTransaction
import com.welvinix.core.data.local.ImportBatchEntity
import com.welvinix.core.data.local.ImportReceiptEntity
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.local.PendingConflictEntity
import com.welvinix.core.data.local.StagedRecordEntity
import com.welvinix.core.data.local.SyncStateEntity
import com.welvinix.core.model.contracts.AccountSnapshotV3
import com.welvinix.core.model.contracts.SyncRecord
import kotlinx.serialization.json.Json
import java.time.Clock
import java.time.Instant

class SnapshotImportRepository(
    private val database: MiPrograDatabase,
    private val clock: Clock = Clock.systemUTC(),
) {
    /**
     * Returns true when new rows were staged and false for an already-imported hash; any thrown
     * require or validation error rolls back the whole transaction.
     */
    suspend fun stage(snapshot: AccountSnapshotV3, expectedOwnerUID: String): Boolean = database.withTransaction {
        require(snapshot.ownerUID == expectedOwnerUID) { "Snapshot belongs to a different account" }
        require(snapshot.privateDataPath() == null) { "Snapshot contains excluded private data" }
        // The snapshot is encoded with syncJson and parsed back into a JsonElement before hashing,
        // so the hash is taken over CanonicalJson's treatment of that tree rather than the raw
        // encoded string.
        val canonicalHash = CanonicalJson.sha256(
            Json.parseToJsonElement(syncJson.encodeToString(AccountSnapshotV3.serializer(), snapshot)),
        )
        val dao = database.importStagingDao()
        // Receipts are written only by promote, so this check matches snapshots that were already
        // promoted, not ones that are still staged.
        if (dao.receiptByHash(canonicalHash) != null) return@withTransaction false
        // Profile and settings add one record each, so a snapshot with 3 calendar and 2 logbook
        // records stages 7 records.
        val records = listOf(snapshot.profile) + snapshot.calendar.records + snapshot.logbook.records + snapshot.settings
        // Every record is validated before the batch row is created, so a failure here happens
        // before any write.
        records.forEach { record -> validateContentHash(record) }
        // The snapshot ID becomes the batch ID that promote later looks up and that keys the
        // staged records.
        dao.createBatch(
            ImportBatchEntity(
                batchID = snapshot.snapshotID,
                kind = "account-snapshot-v3",
                ownerUID = snapshot.ownerUID,
                sourceRevision = snapshot.revision,
                contentHash = canonicalHash,
                createdAt = Instant.now(clock).toString(),
                status = "staged",
            ),
        )
        dao.stageRecords(records.map { record -> record.toStagedEntity(snapshot.snapshotID) })
        true
    }

    suspend fun promote(batchID: String): SnapshotPromotionResult = database.withTransaction {
        val dao = database.importStagingDao()
        val batch = requireNotNull(dao.batch(batchID)) { "Unknown staged snapshot" }
        // Promotion sets the status to "promoted", so promoting the same batch twice fails here.
        require(batch.status == "staged") { "Snapshot is not ready for promotion" }
        val records = dao.stagedRecords(batchID).map(StagedRecordEntity::toSyncRecord)
        // Exactly one profile and one settings record must be staged, matching what stage always
        // adds.
        require(records.count { it.entityType == "profile" } == 1)
        require(records.count { it.entityType == "settings" } == 1)
        var applied = 0
        var conflicts = 0
        var skipped = 0
        records.forEach { remote ->
            val local = currentRecord(remote.entityType, remote.recordID)
            // The pending-mutation flag tells the planner whether the local copy has unsent edits.
            val pending = database.syncQueueDao().hasPendingMutation(remote.recordID, remote.entityType)
            // A missing local record reaches the planner as null, not as a LocalRecordState.
            when (SnapshotMergePlanner.decide(local?.let { LocalRecordState(it, pending) }, remote)) {
                MergeAction.APPLY_REMOTE -> {
                    store(remote)
                    applied += 1
                }
                MergeAction.ACKNOWLEDGE_IDENTICAL -> {
                    // Only overwrite the local copy when the snapshot carries a newer revision.
                    if (local == null || remote.revision > local.revision) {
                        store(remote)
                    }
                    database.syncQueueDao().acknowledgeMatchingRecord(
                        recordID = remote.recordID,
                        entityType = remote.entityType,
                        contentHash = remote.contentHash,
                    )
                    // Identical records count as skipped even when the newer revision was stored.
                    skipped += 1
                }
                // Kept local records are not counted in any of the three tallies.
                MergeAction.KEEP_LOCAL -> Unit
                MergeAction.CONFLICT -> {
                    // CONFLICT needs a local record; if none exists this throws and the whole
                    // promotion rolls back.
                    val localRecord = requireNotNull(local)
                    database.syncQueueDao().addConflict(
                        PendingConflictEntity(
                            conflictID = "$batchID:${remote.entityType}:${remote.recordID}",
                            recordID = remote.recordID,
                            entityType = remote.entityType,
                            localRecordJson = syncJson.encodeToString(SyncRecord.serializer(), localRecord),
                            remoteRecordJson = syncJson.encodeToString(SyncRecord.serializer(), remote),
                            detectedAt = Instant.now(clock).toString(),
                            reason = "concurrent-record-edit",
                        ),
                    )
                    conflicts += 1
                }
            }
        }
        val syncQueueDao = database.syncQueueDao()
        val currentState = syncQueueDao.state(batch.ownerUID)
        syncQueueDao.upsertState(
            SyncStateEntity(
                ownerUID = batch.ownerUID,
                remoteRevision = maxOf(currentState?.remoteRevision ?: 0L, batch.sourceRevision),
                localGeneration = currentState?.localGeneration ?: 0L,
                activeSnapshotID = batch.batchID,
                lastPulledAt = Instant.now(clock).toString(),
                lastPushedAt = currentState?.lastPushedAt,
            ),
        )
        // This receipt's hash is what makes a later stage call with the same snapshot return
        // false.
        dao.addReceipt(
            ImportReceiptEntity(
                receiptID = "receipt:${batch.batchID}",
                sourceID = batch.batchID,
                contentHash = batch.contentHash,
                importedAt = Instant.now(clock).toString(),
                resultingGeneration = currentState?.localGeneration ?: 0L,
                changedRecordCount = applied,
            ),
        )
        dao.setBatchStatus(batchID, "promoted")
        dao.clearStagedRecords(batchID)
        SnapshotPromotionResult(applied, conflicts, skipped)
    }

    /**
     * Profile and settings are single stored rows, so a row with a different record ID is treated
     * as absent; an unknown entity type throws and aborts the transaction.
     */
    private suspend fun currentRecord(entityType: String, recordID: String): SyncRecord? {
        val dao = database.syncRecordDao()
        return when {
            entityType == "profile" -> dao.profile()?.takeIf { it.recordID == recordID }?.toSyncRecord()
            entityType == "settings" -> dao.settings()?.takeIf { it.recordID == recordID }?.toSyncRecord()
            entityType.startsWith("calendar.") -> dao.calendarRecord(recordID)?.toSyncRecord()
            entityType.startsWith("logbook.") -> dao.logbookRecord(recordID)?.toSyncRecord()
            else -> error("Entity type is outside the synchronized account scope: $entityType")
        }
    }

    /**
     * Uses the same entity-type routing as currentRecord, so any type that can be read here can
     * also be stored.
     */
    private suspend fun store(record: SyncRecord) {
        val dao = database.syncRecordDao()
        when {
            record.entityType == "profile" -> dao.upsertProfile(record.toProfileEntity())
            record.entityType == "settings" -> dao.upsertSettings(record.toSettingsEntity())
            record.entityType.startsWith("calendar.") -> dao.upsertCalendar(record.toCalendarEntity())
            record.entityType.startsWith("logbook.") -> dao.upsertLogbook(record.toLogbookEntity())
            else -> error("Entity type is outside the synchronized account scope: ${record.entityType}")
        }
    }
}
