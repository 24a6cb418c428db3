/*
 * Restores calendar and logbook records from an account snapshot in two steps, each inside one
 * Room transaction. prepare runs the merge planner against the current local owner and records,
 * and keeps a fingerprint of that local state plus a receipt hash of the snapshot. confirm checks
 * the fingerprint and the receipt, then plans again. It writes each record the planner marks
 * APPLY_REMOTE, queues each one in the sync outbox, binds the local owner and stores a receipt.
 * The owner metadata row and the import receipts are the state shared between the calls, so
 * confirm needs the object prepare returned and an unchanged local database.
 */
package com.welvinix.core.data.sync

import androidx.room.withTransaction
import com.welvinix.core.data.local.ImportReceiptEntity
import com.welvinix.core.data.local.LocalOnlyMetadataEntity
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.local.SyncOutboxEntity
import com.welvinix.core.model.contracts.AccountSnapshotV3
import com.welvinix.core.model.contracts.SyncRecord
import java.time.Instant
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AccountRecoveryRepository(
    private val database: MiPrograDatabase
) {
    /**
     * Records and owner are read in the same transaction, so the preview and the baseline
     * fingerprint describe one consistent local state.
     */
    suspend fun prepare(snapshot: AccountSnapshotV3, authenticatedUID: String): PreparedAccountRecovery {
        return database.withTransaction {
            val locals = localRecords()
            val owner = localOwner()
            val preview = AccountRecoveryPlanner.preview(snapshot, authenticatedUID, owner, locals)
            PreparedAccountRecovery(
                preview = preview,
                snapshot = snapshot,
                baseline = fingerprint(owner, locals),
                receiptHash = CanonicalJson.sha256(buildJsonObject {
                    // The hash covers only this operation tag, the UID and the encoded snapshot,
                    // so preparing the same snapshot for the same account again yields the same
                    // hash, which confirm uses to spot repeats.
                    put("operation", "calendar-logbook-recovery-v1")
                    put("owner", authenticatedUID)
                    put("snapshot", syncJson.encodeToJsonElement(AccountSnapshotV3.serializer(), snapshot))
                })
            )
        }
    }

    suspend fun confirm(
        prepared: PreparedAccountRecovery,
        authenticatedUID: String
    ): AccountRecoveryResult {
        return database.withTransaction {
            // The checks run in a set order: account match, then a local owner that is unbound or
            // the same, then the receipt lookup, so a repeated confirm returns (0, 0, true)
            // without writing.
            require(prepared.preview.ownerUID == authenticatedUID) { "Recovery account changed" }
            val locals = localRecords()
            val owner = localOwner()
            require(owner == null || owner == authenticatedUID) { "Local account changed" }
            val staging = database.importStagingDao()
            if (staging.receiptByHash(prepared.receiptHash) != null) {
                return@withTransaction AccountRecoveryResult(0, 0, true)
            }
            // Any change to the owner, a record or a pending-mutation flag since prepare alters
            // the fingerprint, and the caller must prepare again.
            if (fingerprint(owner, locals) != prepared.baseline) throw RecoveryNeedsNewPreview()
            val current = AccountRecoveryPlanner.preview(prepared.snapshot, authenticatedUID, owner, locals)
            val sync = database.syncRecordDao()
            var imported = 0
            // One timestamp is shared by the outbox rows, the owner binding and the receipt.
            val now = Instant.now().toString()
            current.items.forEach { item ->
                if (item.action == MergeAction.APPLY_REMOTE) {
                    val record = item.remote
                    when {
                        // A type outside calendar. or logbook. throws inside the transaction,
                        // which rolls back the upserts and outbox rows already written in it.
                        record.entityType.startsWith("calendar.") -> sync.upsertCalendar(record.toCalendarEntity())
                        record.entityType.startsWith("logbook.") -> sync.upsertLogbook(record.toLogbookEntity())
                        else -> error("Out-of-scope recovery record")
                    }
                    // Each restored row is journalled like a local edit, so sync uploads it rather
                    // than dropping it when a remote snapshot next replaces the read model.
                    database.syncQueueDao().enqueue(SyncOutboxEntity(
                        idempotencyKey = "recovery:${prepared.receiptHash}:${record.entityType}:${record.recordID}",
                        operation = "legacy:recovery",
                        recordID = record.recordID,
                        entityType = record.entityType,
                        baseRevision = 0,
                        recordJson = syncJson.encodeToString(SyncRecord.serializer(), record),
                        contentHash = record.contentHash,
                        createdAt = now
                    ))
                    imported++
                }
            }
            // Once the owner is bound, a later confirm for another UID fails the local-owner
            // check.
            database.localOnlyDao().upsert(LocalOnlyMetadataEntity(
                localID = OWNER_KEY,
                category = "account-binding",
                updatedAt = now,
                payloadJson = buildJsonObject {
                    put("ownerUID", authenticatedUID)
                }.toString()
            ))
            staging.addReceipt(ImportReceiptEntity(
                receiptID = "recovery:${prepared.receiptHash}",
                sourceID = prepared.snapshot.snapshotID,
                contentHash = prepared.receiptHash,
                importedAt = now,
                resultingGeneration = database.syncQueueDao().state(authenticatedUID)?.localGeneration ?: 0L,
                changedRecordCount = imported
            ))
            // The second count is the planned items not applied, e.g. 10 items with 7 applied
            // gives (7, 3, false).
            AccountRecoveryResult(imported, current.items.size - imported, false)
        }
    }

    private suspend fun localOwner(): String? {
        val metadata = database.localOnlyDao().metadata(OWNER_KEY) ?: return null
        // getValue throws if a stored payload lacks ownerUID, which fails the enclosing
        // transaction.
        return syncJson.parseToJsonElement(metadata.payloadJson).jsonObject.getValue("ownerUID").jsonPrimitive.content
    }

    private suspend fun localRecords(): List<LocalRecordState> {
        val sync = database.syncRecordDao()
        // Each record is paired with whether the outbox still holds a pending mutation for it, so
        // unsent local edits count toward the fingerprint and the plan.
        return (sync.calendarRecords().map { it.toSyncRecord() } +
            sync.logbookRecords().map { it.toSyncRecord() }).map { record ->
            LocalRecordState(record, database.syncQueueDao().hasPendingMutation(record.recordID, record.entityType))
        }
    }

    companion object {
        private const val OWNER_KEY = "calendar-logbook-owner-v1"

        /**
         * Sorting by entityType then recordID makes the hash independent of DAO row order, and a
         * null owner is encoded as JSON null, which no UID string matches.
         */
        internal fun fingerprint(owner: String?, records: List<LocalRecordState>): String {
            return CanonicalJson.sha256(buildJsonObject {
                put("owner", owner)
                put("records", buildJsonArray {
                    records.sortedWith(compareBy({ it.record.entityType }, { it.record.recordID })).forEach { state ->
                        add(buildJsonObject {
                            put("record", syncJson.encodeToJsonElement(SyncRecord.serializer(), state.record))
                            put("pending", state.hasPendingMutation)
                        })
                    }
                })
            })
        }
    }
}
