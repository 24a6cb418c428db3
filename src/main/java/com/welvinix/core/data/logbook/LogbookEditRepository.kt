/*
 * Creates, reads and edits logbook flight records stored as sync records in the Room database,
 * with each operation running in one transaction after an owner check. open takes a ticket holding
 * the payload as read. save later merges that original, the stored current payload and the
 * caller's draft three ways. It refuses removed, ineligible or signed flights, conflicting fields
 * and invalid totals, then writes the next revision through LocalMutationRepository. create writes
 * revision 1 and then binds the owner in local-only metadata, so the first write claims an empty
 * store for that owner.
 */
package com.welvinix.core.data.logbook

import androidx.room.withTransaction
import com.welvinix.core.data.local.LocalOnlyMetadataEntity
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.sync.CanonicalJson
import com.welvinix.core.data.sync.LocalMutationRepository
import com.welvinix.core.data.sync.toJsonObject
import com.welvinix.core.data.sync.toSyncRecord
import com.welvinix.core.domain.logbook.LogbookEligibility
import com.welvinix.core.model.contracts.SyncRecord
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class LogbookEditRepository internal constructor(private val database: MiPrograDatabase, private val clock: Clock = Clock.systemUTC()) {
    /** Returns immutable payload snapshots; callers cannot retain Room entities or ticket internals. */
    suspend fun exportSnapshot(owner: String): List<JsonObject> = database.withTransaction {
        // Fails when another owner is bound, or when no owner is bound but calendar or logbook
        // records already exist.
        checkOwner(owner)
        database.syncRecordDao().logbookRecords()
            .filter { !it.tombstone && it.entityType == "logbook.flight" }
            .map { requireNotNull(it.payloadJson).toJsonObject() }
            .filter(::isEligible)
    }

    suspend fun open(owner: String, recordID: String): LogbookEditTicket = database.withTransaction {
        checkOwner(owner); val entity = database.syncRecordDao().logbookRecord(recordID)
        // Missing, tombstoned and (below) ineligible records all surface as the same removed
        // error.
        if (entity == null || entity.tombstone) throw LogbookFlightRemoved()
        require(entity.entityType == "logbook.flight")
        val payload = requireNotNull(entity.payloadJson).toJsonObject()
        if (!isEligible(payload)) throw LogbookFlightRemoved()
        // The ticket's payload becomes the merge base for a later save.
        LogbookEditTicket(owner, recordID, payload)
    }

    suspend fun create(owner: String, recordID: String, payload: JsonObject): JsonObject =
        database.withTransaction {
            checkOwner(owner)
            require(recordID.startsWith("logbook.flight:") && recordID.length <= 220)
            // An existing record ID is rejected rather than overwritten.
            require(database.syncRecordDao().logbookRecord(recordID) == null)
            validate(payload)
            val now = Instant.now(clock).toString()
            // New records start at revision 1, not tombstoned, hashed over the canonical JSON,
            // with a fresh random mutation key on every call.
            LocalMutationRepository(database, clock).put(
                owner, SyncRecord(
                    recordID, "logbook.flight", 1, now, false, CanonicalJson.sha256(payload), payload = payload
                ), "logbook-create:${UUID.randomUUID()}"
            )
            // Binding follows the put in the same transaction, so a failed put leaves no owner
            // bound.
            bindOwner(owner, now)
            payload
        }

    suspend fun save(ticket: LogbookEditTicket, draft: JsonObject, owner: String): JsonObject =
        database.withTransaction {
            // A ticket cannot be saved by a different owner than the one that opened it.
            require(owner == ticket.owner)
            checkOwner(owner)
            val current = database.syncRecordDao().logbookRecord(ticket.recordID)
                ?.toSyncRecord()?.takeIf { !it.tombstone } ?: throw LogbookFlightRemoved()
            val currentPayload = requireNotNull(current.payload)
            if (!isEligible(currentPayload)) throw LogbookFlightRemoved()
            // An untouched draft returns the stored payload before the signed check, so it
            // succeeds even for signed flights.
            if (draft == ticket.original) return@withTransaction currentPayload
            if (protected(currentPayload)) throw LogbookProtectedFlight()
            val conflicts = mutableListOf<String>()
            // The root path is empty, so conflict paths are top-level keys or dotted paths such as
            // "totals.blockMinutes".
            val merged = requireNotNull(merge(ticket.original, currentPayload, draft, "", conflicts)).jsonObject
            if (conflicts.isNotEmpty()) throw LogbookFieldConflict(conflicts)
            validate(merged)
            // Draft edits that the stored payload already contains produce no write and no
            // revision bump.
            if (merged == currentPayload) return@withTransaction currentPayload
            // The revision follows the stored record, not the ticket.
            LocalMutationRepository(database, clock).put(
                owner, current.copy(
                    revision = current.revision + 1, updatedAt = Instant.now(clock).toString(),
                    contentHash = CanonicalJson.sha256(merged), payload = merged
                ), "logbook-edit:${UUID.randomUUID()}"
            )
            merged
        }

    /**
     * A null value means the key is absent. Example: base {a:1,b:1}, current {a:2,b:1}, draft
     * {a:1,b:3} gives {a:2,b:3}. If current and draft both changed a to different non-object
     * values, a is recorded as a conflict and the current value is kept.
     */
    private fun merge(
        base: JsonElement?, current: JsonElement?, draft: JsonElement?, path: String,
        conflicts: MutableList<String>
    ): JsonElement? = when {
        // When the draft did not touch a value, the stored one wins. This includes a value added
        // only in current.
        draft == base -> current
        // When only the draft changed a value, or both sides agree, the draft wins. This also
        // covers deletions, where the draft value is null.
        current == base || current == draft -> draft
        base is JsonObject && current is JsonObject && draft is JsonObject -> {
            // Three-way merge per key; keys whose merged value is absent are dropped.
            JsonObject((base.keys + current.keys + draft.keys).associateWith { key ->
                merge(
                    base[key], current[key], draft[key], if (path.isEmpty()) key else "$path.$key",
                    conflicts
                )
            }.filterValues { it != null }.mapValues { (_, value) -> requireNotNull(value) })
        }
        else -> {
            conflicts += path; current
        }
    }

    /**
     * Any one marker is enough to lock the flight: state "signed", isSigned true, a non-null
     * signedAt, or a non-empty signatures array.
     */
    private fun protected(payload: JsonObject): Boolean = payload["state"]?.jsonPrimitive?.contentOrNull == "signed" ||
            payload["isSigned"]?.jsonPrimitive?.booleanOrNull == true || payload["signedAt"]
        .let { it != null && it != JsonNull } || ((payload["signatures"] as? JsonArray)?.isNotEmpty() == true)

    private fun validate(payload: JsonObject) {
        require(isEligible(payload)) { "Positioning belongs to the calendar, not the Logbook" }
        // Throws when operationalDate is missing or is not an ISO local date.
        LocalDate.parse(payload.getValue("operationalDate").jsonPrimitive.content)
        // A missing or non-object totals skips the minute checks.
        val totals = payload["totals"] as? JsonObject ?: return
        // Each key ending in Minutes must be an integer from 0 to 2160, which is 36 hours.
        val minutes = totals.filterKeys { it.endsWith("Minutes") }
            .mapValues { (_, value) ->
                requireNotNull(value.jsonPrimitive.intOrNull).also { require(it in 0..36 * 60) }
            }
        // Flight and night minutes are capped by block minutes only when block minutes are
        // present.
        minutes["blockMinutes"]?.let { block ->
            require(minutes["flightMinutes"] == null || minutes["flightMinutes"]!! <= block)
            require(minutes["nightMinutes"] == null || minutes["nightMinutes"]!! <= block)
        }
    }

    private fun isEligible(payload: JsonObject): Boolean =
        LogbookEligibility.includes(payload["operationType"]?.jsonPrimitive?.contentOrNull)

    private suspend fun checkOwner(owner: String) {
        checkCalendarLogbookOwner(database, owner)
    }

    private suspend fun bindOwner(owner: String, now: String) = bindCalendarLogbookOwner(database, owner, now)
}

/**
 * Throws unless [owner] may write the calendar and logbook; shared with the calendar editor.
 * Returns whether they are already bound to an account.
 */
internal suspend fun checkCalendarLogbookOwner(database: MiPrograDatabase, owner: String): Boolean {
    require(owner.isNotBlank())
    val stored = database.localOnlyDao().metadata(OWNER_KEY)?.payloadJson
        ?.toJsonObject()?.get("ownerUID")?.jsonPrimitive?.content
    // A stored owner must match exactly. Without one, first use is allowed only while both stores
    // are empty.
    if (stored != null) require(stored == owner)
    else require(
        database.syncRecordDao().calendarRecords().isEmpty() &&
                database.syncRecordDao().logbookRecords().isEmpty()
    )
    return stored != null
}

internal suspend fun bindCalendarLogbookOwner(database: MiPrograDatabase, owner: String, now: String) {
    // The upsert replaces any earlier binding under the same key.
    database.localOnlyDao().upsert(
        LocalOnlyMetadataEntity(
            OWNER_KEY,
            "account-binding",
            now,
            buildJsonObject { put("ownerUID", owner) }.toString()
        )
    )
}

private const val OWNER_KEY = "calendar-logbook-owner-v1"
