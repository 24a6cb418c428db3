/*
 * Turns a parsed roster flight into a "logbook.flight" sync record inside one Room transaction. It
 * resolves which logbook record belongs to the item's calendar IDs in two ways: by a
 * sourceCalendarRecordID in live record payloads, and by local-only link metadata keyed by a hash
 * of owner and calendar ID. It then relinks every calendar ID to the chosen record. Tombstoned and
 * signed records are not rewritten. Otherwise the current payload is merged with roster timing and
 * written through LocalMutationRepository, but only when its canonical hash changes.
 */
package com.welvinix.core.data.logbook

import androidx.room.withTransaction
import com.welvinix.core.data.local.LocalOnlyMetadataEntity
import com.welvinix.core.data.local.LogbookRecordEntity
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.sync.CanonicalJson
import com.welvinix.core.data.sync.LocalMutationRepository
import com.welvinix.core.data.sync.toJsonObject
import com.welvinix.core.data.sync.toSyncRecord
import com.welvinix.core.domain.roster.RosterParsedItem
import com.welvinix.core.domain.roster.RosterParsedKind
import com.welvinix.core.model.contracts.SyncRecord
import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The clock supplies every updatedAt timestamp written here, so a fixed Clock gives reproducible
 * link metadata and records.
 */
class RosterLogbookBridge internal constructor(
    private val database: MiPrograDatabase,
    private val clock: Clock = Clock.systemUTC(),
) {
    /**
     * A failed require throws IllegalArgumentException inside withTransaction, which rolls back
     * every link written earlier in the same call.
     */
    suspend fun upsert(
        owner: String,
        item: RosterParsedItem,
        replacedCalendarIDs: Set<String>,
        receipt: String,
        defaults: RosterLogbookDefaults,
    ) = database.withTransaction {
        // Non-flight items return before any read or write.
        if (item.kind != RosterParsedKind.FLIGHT) {
            return@withTransaction
        }
        // The item's own source ID joins the replaced IDs, so links from both the old and the
        // current calendar entries resolve; duplicates collapse in the set.
        val calendarIDs = replacedCalendarIDs + item.sourceRecordID
        val records = database.syncRecordDao().logbookRecords()
        // Every logbook record is loaded and parsed. A null payload or missing key gives null,
        // which never matches a String in calendarIDs.
        val matchingLogbook = records
            .filterNot(LogbookRecordEntity::tombstone)
            .filter { entity ->
                entity.payloadJson?.let(String::toJsonObject)
                    ?.get("sourceCalendarRecordID")
                    ?.jsonPrimitive
                    ?.contentOrNull in calendarIDs
            }
        require(matchingLogbook.size <= 1) {
            "Multiple Logbook records need explicit review"
        }
        // Despite the name, this collects every logbookID stored in link metadata for any calendar
        // ID, whether that record is live or deleted.
        val deletedAssociations = calendarIDs.mapNotNull { calendarID ->
            database.localOnlyDao()
                .metadata(linkKey(owner, calendarID))
                ?.payloadJson
                ?.let(String::toJsonObject)
                ?.get("logbookID")
                ?.jsonPrimitive
                ?.contentOrNull
        }.toSet()
        // A linked ID whose record is missing lands in neither set. Live payload matches are
        // added, so the same record found both ways counts once.
        val activeAssociations = deletedAssociations.filter { recordID ->
            database.syncRecordDao().logbookRecord(recordID)?.tombstone == false
        }.toSet() + matchingLogbook.map(LogbookRecordEntity::recordID)
        val deletedExactLogbook = deletedAssociations.filter { recordID ->
            database.syncRecordDao().logbookRecord(recordID)?.tombstone == true
        }.toSet()
        // For example, two calendar IDs linked to different live records give a size of 2 and
        // abort for review.
        require(activeAssociations.size <= 1 && deletedExactLogbook.size <= 1) {
            "Multiple Logbook associations need explicit review"
        }
        // Precedence is a live association, then a single tombstoned one, then an ID derived from
        // the source. With source "abc" and no links, the result is "logbook.flight:abc".
        val logbookID = activeAssociations.singleOrNull()
            ?: deletedExactLogbook.singleOrNull()
            ?: "logbook.flight:${item.sourceRecordID}"
        val current = database.syncRecordDao().logbookRecord(logbookID)
        // Links are written before the tombstone and signed checks, so those early exits still
        // keep every calendar ID pointing at the chosen record.
        calendarIDs.forEach { calendarID ->
            database.localOnlyDao().upsert(
                LocalOnlyMetadataEntity(
                    localID = linkKey(owner, calendarID),
                    category = "roster-logbook-link",
                    updatedAt = Instant.now(clock).toString(),
                    payloadJson = buildJsonObject {
                        put("logbookID", logbookID)
                    }.toString(),
                ),
            )
        }
        val currentRecord = current
            ?.takeUnless(LogbookRecordEntity::tombstone)
            ?.toSyncRecord()
        // A tombstoned target stops here, leaving the deletion in place instead of reviving it.
        if (current?.tombstone == true) {
            return@withTransaction
        }
        val currentPayload = currentRecord?.payload ?: JsonObject(emptyMap())
        // Any one of three markers counts as signed, and signed entries are never modified.
        val isSigned = currentPayload["isSigned"]?.jsonPrimitive?.booleanOrNull == true ||
            currentPayload["state"]?.jsonPrimitive?.contentOrNull == "signed" ||
            (currentPayload["signatures"] as? JsonArray)?.isNotEmpty() == true
        if (isSigned) {
            return@withTransaction
        }
        // Stored actual timing, or any of these flags being true, freezes flight identity and
        // totals below.
        val actualTimingRecorded = currentPayload["actualTiming"] is JsonObject ||
            listOf(
                "isActualTimingProtected",
                "areTotalsProtected",
                "isPilotConfirmed",
                "isVerified",
            ).any { key ->
                currentPayload[key]?.jsonPrimitive?.booleanOrNull == true
            }
        val offset = item.startUTC
        val onset = item.endUTC
        // toMinutes truncates toward zero. An end before the start gives a negative value, which
        // the check rejects.
        val minutes = Duration.between(offset, onset).toMinutes().toInt()
        // Block time must lie between 0 and 36 hours inclusive.
        require(minutes in 0..(36 * 60)) {
            "Failed requirement."
        }
        val scheduledTiming = buildJsonObject {
            // The earliest operational date is used as the date context.
            put("dateContext", item.operationalDates.min().toString())
            put("offUTC", item.startUTC.toString())
            put("onUTC", item.endUTC.toString())
            put("source", "roster")
            put("protectedPoints", JsonArray(emptyList()))
        }
        val desiredPayload = buildJsonObject {
            // Copying the current payload first keeps unknown keys. Later puts with the same key
            // replace the copied values.
            currentPayload.forEach { (key, value) -> put(key, value) }
            put("sourceCalendarRecordID", item.sourceRecordID)
            put("scheduledTiming", scheduledTiming)
            // These defaults apply only when no live record exists yet.
            if (currentRecord == null) {
                put("stableID", logbookID)
                put("state", "pendingActualTimes")
                put("isSimulator", false)
                put("operatorName", "PRIVILEGE")
                put("flightRules", "IFR")
                defaults.role?.let { put("role", it) }
                if (defaults.role == "PIC") {
                    defaults.pilotName
                        ?.takeIf { it.isNotBlank() }
                        ?.let { put("pilotInCommandName", it) }
                }
                // Remarks hold the flight function, when present, followed by the crew, joined by
                // newlines.
                put(
                    "remarks",
                    listOfNotNull(item.flightFunction)
                        .plus(item.crew)
                        .joinToString("\n"),
                )
            }
            if (!actualTimingRecorded) {
                put("operationalDate", item.operationalDates.min().toString())
                put("flightNumber", item.code)
                put("departureIATA", item.departureIATA)
                put("arrivalIATA", item.arrivalIATA)
                // Existing totals are kept, and only blockMinutes is replaced. For example, 10:00Z
                // to 12:30Z gives 150.
                put(
                    "totals",
                    JsonObject(
                        (currentPayload["totals"] as? JsonObject
                            ?: JsonObject(emptyMap())) +
                            mapOf(
                                "blockMinutes" to JsonPrimitive(minutes),
                            ),
                    ),
                )
            }
        }
        val contentHash = CanonicalJson.sha256(desiredPayload)
        // An identical hash means nothing changed, so no mutation is queued and the revision is
        // not bumped.
        if (currentRecord?.contentHash == contentHash) {
            return@withTransaction
        }
        // The revision counts up from the current record, so a new record starts at 1. The same
        // receipt and logbook ID always give the same idempotency key.
        LocalMutationRepository(database, clock).put(
            ownerUID = owner,
            record = SyncRecord(
                recordID = logbookID,
                entityType = "logbook.flight",
                revision = (currentRecord?.revision ?: 0L) + 1L,
                updatedAt = Instant.now(clock).toString(),
                tombstone = false,
                contentHash = contentHash,
                provenanceID = currentRecord?.provenanceID,
                payload = desiredPayload,
            ),
            idempotencyKey = "$receipt:logbook:$logbookID",
        )
    }

    /**
     * The key is a fixed prefix plus the SHA-256 of the canonical JSON for owner and calendar ID.
     * The same pair always maps to one metadata row, and different owners get different rows.
     */
    private fun linkKey(
        owner: String,
        source: String,
    ): String = "roster-logbook-link:${CanonicalJson.sha256(
        buildJsonObject {
            put("ownerUID", owner)
            put("source", source)
        },
    )}"
}
