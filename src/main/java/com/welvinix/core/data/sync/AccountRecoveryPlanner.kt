/*
 * Checks a recovery snapshot against the signed-in owner and the local records, then decides for
 * each record whether the snapshot or the local copy wins. The ownership, count, duplicate and
 * storage-key checks throw before any action is chosen. Every incoming record is then checked for
 * attachments, its content hash and its timestamps, and mapped to a merge action. Items keep
 * snapshot order, with calendar records before logbook records.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV3
import com.welvinix.core.model.contracts.SyncRecord
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.time.Instant
import java.util.Locale

object AccountRecoveryPlanner {
    private const val MAX_SNAPSHOT_RECORDS = 20_000
    fun preview(
        snapshot: AccountSnapshotV3,
        authenticatedOwnerUID: String,
        localOwnerUID: String?,
        localRecords: List<LocalRecordState>,
    ): AccountRecoveryPreview {
        // Local state must have no owner or the same owner. Non-empty local records with a null
        // owner also fail, because null never equals the authenticated UID.
        if (authenticatedOwnerUID.isBlank() || snapshot.ownerUID != authenticatedOwnerUID ||
            localOwnerUID != null && localOwnerUID != authenticatedOwnerUID ||
            localRecords.isNotEmpty() && localOwnerUID != authenticatedOwnerUID
        ) throw RecoveryOwnershipMismatch()
        require(snapshot.privateDataPath() == null)
        // Each list is capped on its own, so together they can hold up to 40,000 records.
        require(snapshot.calendar.records.size <= MAX_SNAPSHOT_RECORDS && snapshot.logbook.records.size <= MAX_SNAPSHOT_RECORDS)
        val generatedAt = snapshot.generatedAt.instant()
        val snapshotKeys = snapshot.calendar.records + snapshot.logbook.records
        require(snapshotKeys.map(::key).distinct().size == snapshotKeys.size) { "Duplicate recovery records" }
        // Record IDs must also be unique within each list whatever their entity type. For example,
        // two calendar records with ID "x" and different types are rejected.
        listOf(snapshot.calendar.records, snapshot.logbook.records).forEach { records ->
            require(records.map { it.recordID }.distinct().size == records.size) { "Recovery storage key collision" }
        }
        require(localRecords.map { key(it.record) }.distinct().size == localRecords.size) { "Duplicate local records" }
        val local = localRecords.associateBy { key(it.record) }
        // Storage key: entity type up to the first '.', plus the record ID.
        val localStorage = localRecords.associateBy { it.record.entityType.substringBefore('.') to it.record.recordID }
        val items = snapshotKeys.map { incoming ->
            require(incoming.recordID.isNotBlank())
            require(incoming.payload?.let(::containsAttachment) != true) { "Recovery cannot restore photos or attachments" }
            validateContentHash(incoming)
            val incomingUpdatedAt = incoming.updatedAt.instant()
            // Parsed only so that a malformed deletion timestamp throws.
            incoming.deletedAt?.let { it.instant() }
            val existing = local[key(incoming)]
            val storageKey = incoming.entityType.substringBefore('.') to incoming.recordID
            val storage = localStorage[storageKey]?.record?.entityType
            // A local and an incoming record that share the type prefix and the ID must have the
            // same full type. For example, local "task.a" and incoming "task.b" with the same ID
            // fail.
            require(storage == null || storage == incoming.entityType) { "Local storage key collision" }
            val existingUpdatedAt = existing?.record?.let { validateContentHash(it); it.updatedAt.instant() }
            // Tombstones never replace local data, and an incoming record older than the local one
            // keeps the local copy. Ties, newer records and records with no local copy go to
            // SnapshotMergePlanner.
            val action = when {
                incoming.tombstone -> MergeAction.KEEP_LOCAL
                existingUpdatedAt != null && incomingUpdatedAt < existingUpdatedAt -> MergeAction.KEEP_LOCAL
                else -> SnapshotMergePlanner.decide(existing, incoming)
            }
            RecoveryPreviewItem(incoming, action)
        }
        return AccountRecoveryPreview(snapshot.ownerUID, snapshot.snapshotID, generatedAt, items)
    }
    private fun key(record: SyncRecord): Pair<String, String> = record.entityType to record.recordID
    /**
     * Searches nested objects and arrays for any key that hints at binary content. Keys are
     * lowercased and stripped of non-letters first, so "Photo_URL" becomes "photourl" and matches.
     */
    private fun containsAttachment(value: JsonElement): Boolean = when (value) {
        is JsonObject -> value.any { (name, child) ->
            val normalized = name.lowercase(Locale.ROOT).replace(Regex("[^a-z]"), "")
            normalized.contains("photo") || normalized.contains("attachment") || normalized.contains("imagedata") || normalized.contains("imagebase") || normalized.contains("filedata") || normalized.contains("filebase") || normalized.contains("binarydata") || containsAttachment(child)
        }
        is JsonArray -> value.any(::containsAttachment)
        else -> false
    }
    /**
     * Every parse failure becomes the same IllegalArgumentException, so all bad timestamps report
     * one message.
     */
    private fun String.instant(): Instant = runCatching { Instant.parse(this) }.getOrElse { throw IllegalArgumentException("Invalid recovery timestamp") }
}
