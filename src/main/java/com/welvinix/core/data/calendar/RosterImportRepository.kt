/*
 * Imports a parsed roster into the local calendar in three steps, each run inside a database
 * transaction. prepare checks the stored account binding, builds a merge plan against the current
 * calendar records, and returns a PreparedRosterImport ticket. The ticket holds a baseline hash of
 * the owner metadata and every calendar record, plus a receipt hash. resolve and confirm recompute
 * that baseline and throw RosterImportNeedsNewPreview if anything changed in between. confirm
 * writes sync records, tombstones, provenance, history, the owner binding and a receipt, and a
 * receipt already present makes a repeated confirm return without writing.
 */
package com.welvinix.core.data.calendar

import androidx.room.withTransaction
import com.welvinix.core.data.local.CalendarHistoryEntity
import com.welvinix.core.data.local.CalendarRecordEntity
import com.welvinix.core.data.local.ImportReceiptEntity
import com.welvinix.core.data.local.LocalOnlyMetadataEntity
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.local.RosterProvenanceEntity
import com.welvinix.core.data.logbook.RosterLogbookBridge
import com.welvinix.core.data.logbook.RosterLogbookDefaults
import com.welvinix.core.data.sync.CanonicalJson
import com.welvinix.core.data.sync.LocalMutationRepository
import com.welvinix.core.data.sync.syncJson
import com.welvinix.core.data.sync.toJsonObject
import com.welvinix.core.data.sync.toSyncRecord
import com.welvinix.core.domain.roster.RosterCalendarItem
import com.welvinix.core.domain.roster.RosterMergeDecision
import com.welvinix.core.domain.roster.RosterMergePlan
import com.welvinix.core.domain.roster.RosterMergePolicy
import com.welvinix.core.domain.roster.RosterParseResult
import com.welvinix.core.domain.roster.RosterParsedItem
import com.welvinix.core.domain.roster.RosterParsedKind
import com.welvinix.core.domain.roster.RosterRecordProtection
import com.welvinix.core.domain.roster.RosterRevision
import com.welvinix.core.model.contracts.SyncRecord
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The clock stamps every write in confirm and is also handed to LocalMutationRepository and
 * RosterLogbookBridge.
 */
class RosterImportRepository(
    private val database: MiPrograDatabase,
    private val clock: Clock = Clock.systemUTC(),
) {
    suspend fun prepare(
        parsed: RosterParseResult,
        ownerUID: String,
        fileHash: String,
        fileName: String,
    ): PreparedRosterImport = database.withTransaction {
        require(ownerUID.isNotBlank())
        // The hash must be exactly 64 lowercase hex characters, so an uppercase hex digest fails
        // this require.
        require(fileHash.matches(Regex("[a-f0-9]{64}")))
        val records = database.syncRecordDao().calendarRecords()
        checkOwner(ownerUID, records)
        // The receipt hash covers both owner and file, so the same file imported under a different
        // owner yields a different receipt.
        val receiptHash = CanonicalJson.sha256("roster-import-v1:$ownerUID:$fileHash")
        val alreadyImported = database.importStagingDao().receiptByHash(receiptHash) != null
        val incoming = parsed.incomingRoster()
        // An already imported file gets a plan with no actions and no calendar items, so there is
        // nothing to review or apply.
        val basePlan = if (alreadyImported) RosterMergePlan(emptyList(), emptyList()) else {
            // Tombstoned records are left out of the comparison, but their IDs are kept for the
            // REVIEW override below.
            val current = records.filterNot { it.tombstone }.map(::project)
            val plan = RosterMergePolicy.plan(current, incoming)
            // An incoming row whose ID matches a locally deleted record is forced to REVIEW, so it
            // cannot be recreated without an explicit choice.
            val tombstonedIDs = records.filter { it.tombstone }.mapTo(mutableSetOf()) { it.recordID }
            plan.copy(
                actions = plan.actions.map { action ->
                    if (action.incoming.recordID !in tombstonedIDs) action
                    else action.copy(
                        decision = RosterMergeDecision.REVIEW,
                        reason = "previously-deleted-activity",
                    )
                },
            )
        }
        // The file name loses any directory part with either separator and is capped at 240
        // characters; for example "C:\docs\roster.pdf" becomes "roster.pdf".
        PreparedRosterImport(parsed, basePlan, alreadyImported, ownerUID, baseline(records), receiptHash, fileHash, fileName.substringAfterLast('/').substringAfterLast('\\').take(240))
    }

    suspend fun resolve(
        ticket: PreparedRosterImport,
        choices: Map<String, Boolean>,
        ownerUID: String = ticket.ownerUID,
    ): PreparedRosterImport = database.withTransaction {
        // ownerUID defaults to the ticket's owner, so this only fails when a caller passes a
        // different account.
        if (ownerUID != ticket.ownerUID) throw IllegalArgumentException("Import account changed")
        val records = database.syncRecordDao().calendarRecords()
        checkOwner(ticket.ownerUID, records)
        // Any change to calendar records or owner metadata since prepare invalidates the ticket.
        if (baseline(records) != ticket.baseline) throw RosterImportNeedsNewPreview()
        val pendingIDs = ticket.plan.actions
            .filter { it.decision == RosterMergeDecision.REVIEW }
            .map { it.incoming.recordID }
            .toSet()
        // Choices may only name rows still in REVIEW; an empty map leaves every action as it was
        // but still rebuilds the resulting calendar.
        if (choices.keys.any { it !in pendingIDs }) throw IllegalArgumentException("Only pending rows can be resolved")
        val actions = ticket.plan.actions.map { action ->
            val apply = choices[action.incoming.recordID] ?: return@map action
            // An unrecognized activity may be rejected, but it may not be applied.
            if (apply && !action.incoming.isRecognized) {
                throw IllegalArgumentException("Unknown activity requires classification")
            }
            action.copy(
                decision = if (apply) RosterMergeDecision.APPLY_INCOMING else RosterMergeDecision.KEEP_CURRENT,
                reason = "explicit-user-choice",
            )
        }
        // The resulting calendar is rebuilt from the live records rather than from the prepared
        // plan's item list.
        val current = records.filterNot { it.tombstone }.map(::project).associateBy { it.recordID }
        val selectedApplied = actions.filter { it.decision == RosterMergeDecision.APPLY_INCOMING }
        require(selectedApplied.map { it.incoming.recordID }.distinct().size == selectedApplied.size)
        val mutable = current.toMutableMap()
        // Replaced records are removed first, so an incoming item is not checked for overlap
        // against the records it supersedes.
        selectedApplied.flatMap { it.replacedRecordIDs }.forEach(mutable::remove)
        // Each applied item is checked against everything left in the map, including items applied
        // earlier in this loop, so two selected items that overlap also throw.
        selectedApplied.forEach { action ->
            mutable.values.forEach { existing ->
                if (RosterMergePolicy.intervalsOverlap(existing, action.incoming)) {
                    throw IllegalArgumentException("Selected activities overlap; review the choices")
                }
            }
            // Applied items carry the incoming roster's revision.
            mutable[action.incoming.recordID] = action.incoming.copy(sourceRevision = ticket.parsed.incomingRoster().revision)
        }
        val resolved = RosterMergePlan(mutable.values.sortedBy { it.startUTC }, actions)
        // The baseline and receipt hash from prepare are carried forward unchanged, so confirm
        // still compares against the original snapshot.
        PreparedRosterImport(
            ticket.parsed,
            resolved,
            ticket.alreadyImported,
            ticket.ownerUID,
            ticket.baseline,
            ticket.receiptHash,
            ticket.fileHash,
            ticket.fileName,
        )
    }

    suspend fun confirm(ticket: PreparedRosterImport, ownerUID: String, logbookDefaults: RosterLogbookDefaults? = null): RosterImportResult = database.withTransaction {
        if (ownerUID != ticket.ownerUID) throw IllegalArgumentException("Import account changed")
        val syncDao = database.syncRecordDao()
        val records = syncDao.calendarRecords()
        checkOwner(ownerUID, records)
        // This check runs before the baseline check, so confirming an already imported file
        // returns (0, true) even if the calendar has changed since.
        if (database.importStagingDao().receiptByHash(ticket.receiptHash) != null) return@withTransaction RosterImportResult(0, true)
        if (baseline(records) != ticket.baseline) throw RosterImportNeedsNewPreview()
        // check throws IllegalStateException when the ticket reports it cannot be confirmed.
        check(ticket.canConfirm) { "Roster requires review before saving" }
        // A single timestamp is shared by every record, tombstone and metadata row written in this
        // confirm.
        val now = Instant.now(clock).toString()
        // sourceKey links the upserted records, the provenance row, the history entry and the
        // receipt.
        val sourceKey = "roster:${ticket.fileHash}"
        val incoming = ticket.parsed.incomingRoster()
        val existingByID = records.associateBy { it.recordID }
        val parsedByID = ticket.parsed.items.associateBy { it.sourceRecordID }
        // Only upserts where put returns true are counted; tombstones and source-revision updates
        // are not.
        var changed = 0
        val repository = LocalMutationRepository(database, clock)
        ticket.plan.actions.forEach { action ->
            if (action.decision == RosterMergeDecision.UNCHANGED) {
                // Keep the locally recorded times and only advance the source-revision metadata.
                val currentRecord = action.replacedRecordIDs.singleOrNull()?.let(existingByID::get)
                val current = currentRecord?.let(::project)
                val incomingSentAt = incoming.revision.sentAt
                val currentSentAt = current?.sourceRevision?.sentAt
                // The update requires a scheduled record and a strictly newer sentAt; if either
                // sentAt is missing, nothing is written.
                if (
                    currentRecord != null &&
                    current?.protection == RosterRecordProtection.SCHEDULED &&
                    incomingSentAt != null &&
                    currentSentAt != null &&
                    incomingSentAt > currentSentAt
                ) {
                    val syncRecord = currentRecord.toSyncRecord()
                    val payload = requireNotNull(syncRecord.payload)
                    // project marks a record SCHEDULED only when rosterSource is present, so
                    // getValue finds it here.
                    val roster = payload.getValue("rosterSource").jsonObject
                    // Only sentAt, revisionFingerprint and modifications are overwritten; the item
                    // fingerprint and all other payload keys are kept.
                    val revisedPayload = JsonObject(
                        payload + ("rosterSource" to JsonObject(
                            roster + mapOf(
                                "sentAt" to JsonPrimitive(incomingSentAt.toString()),
                                "revisionFingerprint" to JsonPrimitive(incoming.revision.fingerprint),
                                "modifications" to JsonPrimitive(incoming.revision.hasDeclaredModifications),
                            ),
                        )),
                    )
                    val revisedRecord = syncRecord.copy(
                        revision = syncRecord.revision + 1,
                        updatedAt = now,
                        contentHash = CanonicalJson.sha256(revisedPayload),
                        payload = revisedPayload,
                    )
                    // The third argument combines the receipt hash, the operation kind and the
                    // record ID, so each write in one import gets a distinct string.
                    repository.put(ownerUID, revisedRecord, "${ticket.receiptHash}:source:${syncRecord.recordID}")
                }
                return@forEach
            }
            // Decisions other than UNCHANGED and APPLY_INCOMING write nothing.
            if (action.decision != RosterMergeDecision.APPLY_INCOMING) return@forEach
            // The incoming ID is skipped here because that record is upserted below rather than
            // deleted.
            action.replacedRecordIDs.filterNot { it == action.incoming.recordID }.forEach { replacedID ->
                val entity = existingByID.getValue(replacedID)
                val old = entity.toSyncRecord()
                // The tombstone drops the payload and sets both deletedAt and updatedAt to now.
                val tombstone = old.copy(
                    revision = old.revision + 1,
                    updatedAt = now,
                    tombstone = true,
                    contentHash = CanonicalJson.tombstoneHash,
                    deletedAt = now,
                    payload = null,
                )
                repository.put(ownerUID, tombstone, "${ticket.receiptHash}:delete:$replacedID")
            }
            // parsedByID is keyed by sourceRecordID, so every applied incoming recordID must match
            // a parsed item.
            val parsedItem = parsedByID.getValue(action.incoming.recordID)
            val payload = payload(parsedItem, incoming.revision)
            val existing = existingByID[parsedItem.sourceRecordID]
            // existingByID includes tombstones, so a record revived from deletion continues its
            // revision count; a new record starts at revision 1.
            val syncRecord = SyncRecord(
                recordID = parsedItem.sourceRecordID,
                entityType = if (parsedItem.kind == RosterParsedKind.FLIGHT) "calendar.flight" else "calendar.activity",
                revision = (existing?.revision ?: 0L) + 1,
                updatedAt = now,
                tombstone = false,
                contentHash = CanonicalJson.sha256(payload),
                provenanceID = sourceKey,
                payload = payload,
            )
            // The logbook bridge runs for every applied row when defaults are given, even if put
            // returned false.
            if (repository.put(ownerUID, syncRecord, "${ticket.receiptHash}:upsert:${syncRecord.recordID}")) changed++
            logbookDefaults?.let { defaults ->
                RosterLogbookBridge(database, clock).upsert(ownerUID, parsedItem, action.replacedRecordIDs, ticket.receiptHash, defaults)
            }
        }
        syncDao.upsertProvenance(
            RosterProvenanceEntity(
                provenanceID = sourceKey,
                ownerUID = ownerUID,
                sourceDocumentID = ticket.fileHash,
                sourceFileName = ticket.fileName,
                fileSHA256 = ticket.fileHash,
                idempotencyKey = ticket.receiptHash,
                parserVersion = "android-roster-v2-page-spanning-rows",
                sourceOrder = ticket.parsed.metadata.sentAt?.epochSecond?.coerceAtLeast(1L) ?: 1L,
                importedAt = now,
                documentIssuedAt = ticket.parsed.metadata.sentAt?.toString(),
                coverageStart = incoming.coverage.start.toString(),
                coverageEnd = incoming.coverage.endInclusive.toString(),
                authorityKind = if (ticket.parsed.metadata.hasModifications) "modifications-only" else "full-schedule",
                authoritativeDatesJson = JsonArray(incoming.authoritativeDates.sorted().map { JsonPrimitive(it.toString()) }).toString(),
                allowsImplicitDeletion = false,
            ),
        )
        // The history ID is derived from the receipt hash, so one entry is written per distinct
        // import.
        syncDao.addHistory(
            CalendarHistoryEntity(
                historyID = "import:${ticket.receiptHash}",
                provenanceID = sourceKey,
                kind = "roster-import",
                title = ticket.fileName,
                createdAt = now,
                summaryJson = buildJsonObject { put("changed", changed); put("rows", ticket.parsed.items.size) }.toString(),
            ),
        )
        // This binding is what checkOwner reads later, so the first confirmed import establishes
        // the owner for later imports.
        database.localOnlyDao().upsert(
            LocalOnlyMetadataEntity(
                localID = OWNER_KEY,
                category = "account-binding",
                updatedAt = now,
                payloadJson = buildJsonObject { put("ownerUID", ownerUID) }.toString(),
            ),
        )
        val stagingDao = database.importStagingDao()
        stagingDao.addReceipt(
            ImportReceiptEntity(
                receiptID = "roster:${ticket.receiptHash}",
                sourceID = sourceKey,
                contentHash = ticket.receiptHash,
                importedAt = now,
                resultingGeneration = database.syncQueueDao().state(ownerUID)?.localGeneration ?: 0L,
                changedRecordCount = changed,
            ),
        )
        RosterImportResult(changed, alreadyImported = false)
    }

    /**
     * Fails on a stored owner that differs from ownerUID. With no stored owner, it fails when any
     * calendar or logbook records exist. It passes only when data is empty or the owner matches.
     */
    private suspend fun checkOwner(ownerUID: String, records: List<CalendarRecordEntity>) {
        val stored = database.localOnlyDao().metadata(OWNER_KEY)
            ?.payloadJson
            ?.let { syncJson.parseToJsonElement(it).jsonObject["ownerUID"]?.jsonPrimitive?.content }
        if (stored != null && stored != ownerUID) throw IllegalArgumentException("Calendar belongs to another account")
        if (stored == null && (records.isNotEmpty() || database.syncRecordDao().logbookRecords().isNotEmpty())) {
            throw IllegalArgumentException("Existing local data requires an identified owner")
        }
    }

    /**
     * Hashes the owner metadata payload together with all calendar records, tombstones included.
     * Records are sorted by ID so the DAO's return order does not change the hash.
     */
    private suspend fun baseline(records: List<CalendarRecordEntity>): String = CanonicalJson.sha256(
        buildJsonObject {
            put("owner", database.localOnlyDao().metadata(OWNER_KEY)?.payloadJson)
            put("records", buildJsonArray {
                records.sortedBy { it.recordID }.forEach {
                    add(syncJson.encodeToJsonElement(SyncRecord.serializer(), it.toSyncRecord()))
                }
            })
        },
    )

    /**
     * Turns a stored calendar record into a merge item and throws on any record the mapper or the
     * timing rules cannot interpret.
     */
    private fun project(record: CalendarRecordEntity): RosterCalendarItem {
        val event = CalendarEventMapper.professional(record)
            ?: throw IllegalArgumentException("Unrecognized stored calendar record")
        val payload = requireNotNull(record.payloadJson).toJsonObject()
        fun bool(name: String) = payload[name]?.jsonPrimitive?.booleanOrNull == true
        // With legacy timing the record spans whole UTC days; for example, start date D and
        // inclusive end D+1 give D 00:00Z to D+2 00:00Z.
        val legacyTiming = bool("legacyTimingUnresolved")
        val start = if (legacyTiming) event.startDate.atStartOfDay(ZoneOffset.UTC).toInstant() else {
            event.startInstant ?: throw IllegalArgumentException("Stored activity has no start time")
        }
        val end = if (legacyTiming) event.endDateInclusive.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant() else {
            event.endInstant ?: throw IllegalArgumentException("Stored activity has no end time")
        }
        val source = payload["rosterSource"] as? JsonObject
        return RosterCalendarItem(
            record.recordID,
            start,
            end,
            generateSequence(start.atZone(ZoneOffset.UTC).toLocalDate()) { it.plusDays(1) }
                .takeWhile { it <= (end.minusNanos(1)).atZone(ZoneOffset.UTC).toLocalDate() }.toSet(),
            event.code,
            source?.get("fingerprint")?.jsonPrimitive?.content ?: record.contentHash,
            source?.let {
                RosterRevision(
                    it["sentAt"]?.jsonPrimitive?.contentOrNull?.let(Instant::parse),
                    it.getValue("revisionFingerprint").jsonPrimitive.content,
                    it["modifications"]?.jsonPrimitive?.booleanOrNull == true,
                )
            },
            when {
                legacyTiming -> RosterRecordProtection.MANUAL
                source == null || payload["actual"] != null -> RosterRecordProtection.MANUAL
                bool("manual") || bool("verified") || bool("signed") -> RosterRecordProtection.MANUAL
                else -> RosterRecordProtection.SCHEDULED
            },
        )
    }

    /**
     * Builds the stored payload for an applied item, including the rosterSource block that project
     * reads back.
     */
    private fun payload(item: RosterParsedItem, revision: RosterRevision): JsonObject = buildJsonObject {
        // min() throws if the item has no operational dates.
        put("operationalDate", item.operationalDates.min().toString())
        put("startUTC", item.startUTC.toString())
        put("endUTC", item.endUTC.toString())
        put("code", item.code)
        put("title", item.title)
        put("activityType", item.semantic.name)
        put("departureIATA", item.departureIATA)
        put("arrivalIATA", item.arrivalIATA)
        // location mirrors the departure airport.
        put("location", item.departureIATA)
        put("remarks", item.detail)
        put("flightFunction", item.flightFunction)
        put("crew", JsonArray(item.crew.map { JsonPrimitive(it) }))
        put("rosterSource", buildJsonObject {
            // The fingerprint is computed with this revision attached, and project later reads it
            // back as the record's fingerprint.
            put("fingerprint", item.asCalendarItem(revision).contentFingerprint)
            put("revisionFingerprint", revision.fingerprint)
            put("sentAt", revision.sentAt?.toString())
            put("modifications", revision.hasDeclaredModifications)
        })
    }

    private companion object {
        /**
         * The same key is used for the owner binding written by confirm, read by checkOwner, and
         * hashed into the baseline.
         */
        const val OWNER_KEY = "calendar-logbook-owner-v1"
    }
}
