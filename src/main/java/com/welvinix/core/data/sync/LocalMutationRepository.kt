/*
 * Records a local edit to a synchronized record and queues it for upload, all inside one Room
 * transaction. put encodes the record once, then uses that JSON both to detect replayed
 * idempotency keys and as the outbox payload. It compares against the stored copy from
 * currentRecord, writes through store, adds an outbox row and bumps the owner's local generation.
 * currentRecord and store route on the same entity-type prefixes, so a type is either handled by
 * both or rejected by both.
 */
package com.welvinix.core.data.sync

import androidx.room.withTransaction
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.local.SyncOutboxEntity
import com.welvinix.core.data.local.SyncStateEntity
import com.welvinix.core.model.contracts.SyncRecord
import java.time.Clock
import java.time.Instant

class LocalMutationRepository(
    private val database: MiPrograDatabase,
    private val clock: Clock = Clock.systemUTC()
) {
    // Returns false when the mutation was already queued or changes nothing locally.
    suspend fun put(
        ownerUID: String,
        record: SyncRecord,
        idempotencyKey: String
    ): Boolean = database.withTransaction {
        // Runs before any read or write, so if it throws, the transaction aborts with nothing
        // written.
        validateContentHash(record)
        val queue = database.syncQueueDao()
        val encodedRecord = syncJson.encodeToString(SyncRecord.serializer(), record)
        // A replayed key whose encoded JSON matches returns false without writing anything; the
        // same key with different JSON throws instead.
        queue.outboxItem(idempotencyKey)?.let { existing ->
            require(existing.recordJson == encodedRecord) {
                "Idempotency key was already used for a different mutation"
            }
            return@withTransaction false
        }
        val current = currentRecord(record.entityType, record.recordID)
        // The same hash and tombstone flag mean the edit changes nothing locally, so nothing is
        // stored or queued.
        if (current?.contentHash == record.contentHash && current?.tombstone == record.tombstone) {
            return@withTransaction false
        }
        // Example: with stored revision 4, revision 5 or higher passes and 4 throws; a record with
        // no stored copy passes at any revision.
        require(current == null || record.revision > current.revision) {
            "A local mutation must advance the record revision"
        }
        store(record)
        // The outbox row keeps the key for later replay checks and the revision this edit
        // replaced, which is 0 for a record with no stored copy.
        queue.enqueue(
            SyncOutboxEntity(
                idempotencyKey = idempotencyKey,
                operation = if (record.tombstone) "legacy:tombstone" else "legacy:upsert",
                recordID = record.recordID,
                entityType = record.entityType,
                baseRevision = current?.revision ?: 0,
                recordJson = encodedRecord,
                contentHash = record.contentHash,
                createdAt = Instant.now(clock).toString()
            )
        )
        // Each accepted mutation raises localGeneration by one, starting at 1 for an owner with no
        // state row; the other fields are copied over unchanged.
        val state = queue.state(ownerUID)
        queue.upsertState(
            SyncStateEntity(
                ownerUID = ownerUID,
                remoteRevision = state?.remoteRevision ?: 0,
                localGeneration = (state?.localGeneration ?: 0) + 1,
                activeSnapshotID = state?.activeSnapshotID,
                lastPulledAt = state?.lastPulledAt,
                lastPushedAt = state?.lastPushedAt
            )
        )
        true
    }

    /**
     * Profile and settings are read as single rows, so the stored row counts only when its
     * recordID matches; calendar and logbook types are looked up by recordID. Unknown types throw,
     * which aborts put's transaction.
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
