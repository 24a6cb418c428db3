/*
 * Finds local edits in the read-model tables (calendar, logbook, profile, settings and private
 * document and payroll metadata) by comparing them with a projection of the owner's current vault
 * snapshot, and turns each difference into a FullAccountReadModelMutation keyed by record ID. next
 * does all of this inside one Room transaction, where a later mutation for the same ID replaces an
 * earlier one. It then hands the mutations to the planner under snapshot and idempotency IDs
 * derived from a digest of the changes. attachPrivateFiles completes the planned snapshot: it
 * rebuilds the private file manifest, adds stored-file records for new local files after checking
 * each file's size and SHA-256, and validates the result.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.data.local.CalendarRecordEntity
import com.welvinix.core.data.local.LogbookRecordEntity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import androidx.room.withTransaction
import com.welvinix.core.data.local.LocalOnlyMetadataEntity
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.model.contracts.AccountSnapshotV4
import com.welvinix.core.model.contracts.FullRecordPayload
import com.welvinix.core.model.contracts.FullSyncRecord
import com.welvinix.core.model.contracts.PrivateFileManifest
import com.welvinix.core.model.contracts.PrivateFileStorage
import com.welvinix.core.model.contracts.PrivateManifestFile
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Clock
import java.time.Instant
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Maps each calendar record ID to the live logbook record whose payload names it in
 * sourceCalendarRecordID. For example, logbook "L1" with {"sourceCalendarRecordID":"C9"} yields
 * "C9" -> "L1". Payloads that are missing, fail to parse, or hold a blank or non-text value are
 * skipped. If two logbook records name the same calendar ID, toMap keeps the later one.
 */
fun linkedRosterFlightIDs(logbook: Collection<LogbookRecordEntity>): Map<String, String> = logbook
    .filter { !it.tombstone }
    .mapNotNull { flight ->
        val sourceID = flight.payloadJson?.let { payload ->
            runCatching {
                // parseToJsonElement, jsonObject and jsonPrimitive all throw on malformed or
                // wrongly shaped JSON, and runCatching turns that into null.
                Json.parseToJsonElement(payload).jsonObject["sourceCalendarRecordID"]?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.isNotBlank() }
            }.getOrNull()
        } ?: return@mapNotNull null
        sourceID to flight.recordID
    }
    .toMap()

/**
 * Decides whether a changed calendar flight is captured. Live and linked gives false. Live and
 * unlinked gives true. A tombstone with a link gives true. A tombstone without a link gives true
 * only when its ID is also a projected logbook ID, so deleting a calendar flight that has no
 * logbook counterpart is ignored.
 */
fun captureCalendarFlight(
    calendar: CalendarRecordEntity,
    linkedLogbookIDs: Map<String, String>,
    existingFlightIDs: Set<String>,
): Boolean {
    val linkedLogbookID = linkedLogbookIDs[calendar.recordID]
    // A live calendar flight that already has a linked logbook record is not captured again.
    if (linkedLogbookID != null && !calendar.tombstone) {
        return false
    }
    // Reached for live unlinked flights and for all tombstones; only an unlinked tombstone can
    // fail here.
    return !calendar.tombstone || linkedLogbookID != null || existingFlightIDs.contains(calendar.recordID)
}

/**
 * The clock only stamps generatedAt. privateSourceRoot must be set whenever a private row names a
 * source file that the existing manifest does not cover; otherwise attachPrivateFiles throws.
 */
class FullAccountReadModelMutationRepository(
    private val database: MiPrograDatabase,
    private val vault: FullAccountSnapshotVault,
    private val installationID: String,
    private val privateSourceRoot: Path? = null,
    private val clock: Clock = Clock.systemUTC(),
    private val planner: FullAccountReadModelMutationPlanner = FullAccountReadModelMutationPlanner()
) {
    private companion object {
        /**
         * These two categories select the local-only metadata rows that are compared and attached
         * as private files.
         */
        const val DOCUMENT_CATEGORY = "personal-document-metadata-v1"
        const val PAYROLL_CATEGORY = "payroll-local-v1"
    }

    /**
     * Returns null when the legacy queue has no keys or the vault has no current snapshot. When
     * the planner yields nothing, it still returns a capture carrying the legacy keys, with a null
     * export. Any exception thrown inside, such as a parse failure or a private-file check,
     * propagates out of the transaction block.
     */
    suspend fun next(ownerUID: String): FullAccountMutationCapture? =
        database.withTransaction {
            val legacyKeys = database.syncQueueDao().legacyMutationKeys()
            if (legacyKeys.isEmpty()) return@withTransaction null
            val current = vault.exportCurrent(ownerUID) ?: return@withTransaction null
            // The projection is what the tables would hold with no local edits, so every
            // difference from it is treated as a local change.
            val projected = FullAccountReadModelProjector().project(current)
            val expectedCalendar = projected.calendar.associateBy { it.recordID }
            val expectedLogbook = projected.logbook.associateBy { it.recordID }
            val actualCalendar = database.syncRecordDao().calendarRecords().associateBy { it.recordID }
            val actualLogbook = database.syncRecordDao().logbookRecords().associateBy { it.recordID }
            // Links are read from the local logbook rows, so a link made locally is honoured even
            // before it reaches the snapshot.
            val linkedFlightIDs = linkedRosterFlightIDs(actualLogbook.values)
            // Insertion order sets the overwrite priority: profile, settings, calendar, logbook,
            // then documents and payroll. The digest below sorts by record ID, so the order does
            // not affect the derived IDs.
            val legacyMutations = linkedMapOf<String, FullAccountReadModelMutation>()
            val actualProfile = database.syncRecordDao().profile()
            // The profile is compared only when the local row is live and has the same record ID
            // as the projected profile.
            if (actualProfile != null && !actualProfile.tombstone &&
                actualProfile.recordID == projected.profile.recordID
            ) {
                val actual = actualProfile.payloadJson?.let(::parseObject)
                val expected = projected.profile.payloadJson?.let(::parseObject)
                // The local base is trimmed and uppercased before the comparison, while the
                // projected base is compared as stored.
                val actualBase = actual?.get("baseIATA")?.jsonPrimitive?.contentOrNull?.trim()?.uppercase(Locale.ROOT)
                val expectedBase = expected?.get("baseIATA")?.jsonPrimitive?.contentOrNull
                val actualName = actual?.get("displayName")?.jsonPrimitive?.contentOrNull
                // Captured with a well-formed 3-4 letter base code when the base or the name
                // differs from the projection.
                if (actualBase != null && Regex("[A-Z]{3,4}").matches(actualBase) &&
                    (actualBase != expectedBase || actualName != expected?.get("displayName")?.jsonPrimitive?.contentOrNull)
                ) {
                    // The payload holds only these two keys. A missing local display name is
                    // written as JSON null.
                    legacyMutations[actualProfile.recordID] = FullAccountReadModelMutation(
                        recordID = actualProfile.recordID,
                        entityType = "profile",
                        tombstone = false,
                        payload = buildJsonObject { put("baseIATA", actualBase); put("displayName", actualName) }
                    )
                }
            }
            // A changed settings value is patched into the live preference record that holds its
            // key, the last one as the projection reads them; a key that none holds goes to the
            // privacy record.
            val actualSettings = database.syncRecordDao().settings()?.takeIf { !it.tombstone }
                ?.payloadJson?.let(::parseObject)?.let { it["attributes"]?.jsonObject ?: it }.orEmpty()
            // Only keys present in the local settings are compared, so a key removed locally
            // produces no mutation. For example, local {"theme":"dark"} against projected
            // {"theme":"light"} patches {"theme":"dark"} into the last live settings record
            // holding "theme". When no record matches and no privacy record exists, the group key
            // is null and those changes are dropped.
            val expectedSettings = projected.settings?.payloadJson?.let(::parseObject).orEmpty()
            val preferences = current.collections.preferences.records.filter { !it.tombstone && it.entityType.startsWith("settings.") }
            actualSettings.entries.filter { (key, value) -> expectedSettings[key] != value }
                .groupBy { (key, _) -> preferences.lastOrNull { key in it.payload?.attributes.orEmpty() } ?: preferences.lastOrNull { it.entityType == "settings.privacy" } }
                .forEach { (record, changed) ->
                    if (record != null) legacyMutations[record.recordID] = FullAccountReadModelMutation(
                        recordID = record.recordID,
                        entityType = record.entityType,
                        tombstone = false,
                        payload = JsonObject(changed.associate { it.key to it.value })
                    )
                }
            // A row with no projected counterpart counts as changed. Rows are sorted by ID so that
            // merges into a shared logbook mutation happen in a fixed order.
            val changedCalendar = actualCalendar.values
                .filterNot { same(it, expectedCalendar[it.recordID]) }
                .filter { it.entityType != "calendar.flight" ||
                    captureCalendarFlight(it, linkedFlightIDs, expectedLogbook.keys) }
                .sortedBy { it.recordID }
            for (entity in changedCalendar) {
                val payload = entity.payloadObject()
                // Flights and entries backed by a logbook record are folded into the logbook mutation
                if (entity.entityType == "calendar.flight" ||
                    expectedLogbook.containsKey(entity.recordID)
                ) {
                    // Example: calendar "C9" linked to "L1" is written into the mutation for "L1";
                    // an unlinked flight keeps its own ID.
                    val rosterLogbookID = linkedFlightIDs[entity.recordID] ?: entity.recordID
                    // An earlier mutation's payload is used as the base, so several calendar rows
                    // folding into one logbook record accumulate their fields instead of replacing
                    // each other.
                    val previous = legacyMutations[rosterLogbookID]
                    val base = previous?.payload
                        ?: expectedLogbook[rosterLogbookID]?.payloadObject()
                    // The tombstone is taken from the calendar row, so deleting the calendar entry
                    // deletes the logbook record it maps to.
                    legacyMutations[rosterLogbookID] = FullAccountReadModelMutation(
                        recordID = rosterLogbookID,
                        entityType = "logbook.flight",
                        tombstone = entity.tombstone,
                        payload = overlay(base, payload)
                    )
                    continue
                }
                // Other calendar entries are written with their full local payload, with no
                // overlay.
                legacyMutations[entity.recordID] = FullAccountReadModelMutation(
                    recordID = entity.recordID,
                    entityType = entity.entityType,
                    tombstone = entity.tombstone,
                    payload = payload
                )
            }
            val changedLogbook = actualLogbook.values
                .filterNot { same(it, expectedLogbook[it.recordID]) }
                .sortedBy { it.recordID }
            for (entity in changedLogbook) {
                val existing = legacyMutations[entity.recordID]
                // A deletion already captured from a calendar row wins; the logbook row does not
                // revive the record.
                if (existing?.tombstone == true) continue
                // Logbook fields are overlaid on any calendar-derived payload, so for a shared key
                // the logbook value wins.
                val base = existing?.payload ?: expectedLogbook[entity.recordID]?.payloadObject()
                legacyMutations[entity.recordID] = FullAccountReadModelMutation(
                    recordID = entity.recordID,
                    entityType = "logbook.flight",
                    tombstone = entity.tombstone,
                    payload = overlay(base, entity.payloadObject())
                )
            }
            // Private mutations run last and replace any earlier mutation with the same record ID.
            collectDocumentMutations(current, legacyMutations)
            collectPayrollMutations(current, legacyMutations)

            // One line per mutation in the form id:type:tombstone:canonical-payload, sorted by
            // record ID so the text does not depend on insertion order.
            val syncIntegrity = legacyMutations.values.sortedBy { it.recordID }.joinToString("\n") {
                "${it.recordID}:${it.entityType}:${it.tombstone}:${it.payload?.let(CanonicalJson::encode).orEmpty()}"
            }
            // The same snapshot, revision and changes always produce the same digest. A repeated
            // capture of unchanged state therefore reuses the same snapshot ID and idempotency
            // key, taken from the first 32 characters of the digest.
            val digest = CanonicalJson.sha256("${current.snapshotID}\n${current.revision}\n$syncIntegrity")
            val prepared = planner.apply(
                current = current,
                mutations = legacyMutations.values.toList(),
                snapshotID = "snapshot:android:${digest.take(32)}",
                idempotencyKey = "idempotency:android:${digest.take(32)}",
                sourceInstallationID = installationID,
                generatedAt = Instant.now(clock).toString(),
                validateResult = false
            ) ?: return@withTransaction FullAccountMutationCapture(null, legacyKeys)
            FullAccountMutationCapture(attachPrivateFiles(prepared, current), legacyKeys)
        }

    /**
     * A row counts as unchanged when its type, tombstone flag and content hash all match. A null
     * expected row means the row is new.
     */
    private fun same(actual: CalendarRecordEntity, expected: CalendarRecordEntity?): Boolean =
        expected != null && actual.entityType == expected.entityType &&
            actual.tombstone == expected.tombstone &&
            actual.contentHash == expected.contentHash

    private fun same(actual: LogbookRecordEntity, expected: LogbookRecordEntity?): Boolean =
        expected != null && actual.entityType == expected.entityType &&
            actual.tombstone == expected.tombstone &&
            actual.contentHash == expected.contentHash

    private fun CalendarRecordEntity.payloadObject(): JsonObject? = payloadJson?.let(::parseObject)

    private fun LogbookRecordEntity.payloadObject(): JsonObject? = payloadJson?.let(::parseObject)

    /**
     * Throws when the text is not valid JSON or is not a JSON object.
     */
    private fun parseObject(value: String): JsonObject = Json.parseToJsonElement(value).jsonObject

    /**
     * Each collector projects the snapshot again to obtain the expected rows for its category.
     */
    private suspend fun collectDocumentMutations(
        current: AccountSnapshotV4,
        mutations: MutableMap<String, FullAccountReadModelMutation>
    ) = collectPrivateMutations(
        current = current,
        mutations = mutations,
        category = DOCUMENT_CATEGORY,
        rootType = "document.credential",
        projectedRows = FullAccountReadModelProjector().project(current).documents
    )

    private suspend fun collectPayrollMutations(
        current: AccountSnapshotV4,
        mutations: MutableMap<String, FullAccountReadModelMutation>
    ) = collectPrivateMutations(
        current = current,
        mutations = mutations,
        category = PAYROLL_CATEGORY,
        rootType = "payroll.document",
        projectedRows = FullAccountReadModelProjector().project(current).payroll
    )

    /**
     * Projected rows are keyed by localID and local rows by the root record ID from the mapper,
     * and the two key sets are compared directly. A projected ID with no local row is a deletion.
     * Every local row, new or edited, is passed to the mapper with its projected payload, or null
     * when it has none.
     */
    private suspend fun collectPrivateMutations(
        current: AccountSnapshotV4,
        mutations: MutableMap<String, FullAccountReadModelMutation>,
        category: String,
        rootType: String,
        projectedRows: List<LocalOnlyMetadataEntity>
    ) {
        val expectedByID = projectedRows.associateBy { it.localID }
        val actualRows = database.localOnlyDao().categorySnapshot(category)
        val actualByID = actualRows.associateBy { row ->
            FullAccountPrivateReadModelMapper.rootID(current, row, rootType)
        }
        // Dependents of a deleted root are looked up in the collection that matches the root's
        // prefix.
        val relatedRecords = if (rootType.startsWith("document.")) {
            current.collections.documents.records
        } else {
            current.collections.payroll.records
        }
        // Rows removed locally tombstone their root record and every record that depends only on it
        val deletedRows = expectedByID.keys - actualByID.keys
        for (deletedID in deletedRows) {
            mutations[deletedID] = FullAccountReadModelMutation(
                recordID = deletedID,
                entityType = rootType,
                tombstone = true,
                payload = null
            )
            val dependentTypes = if (rootType == "document.credential") {
                setOf(
                    "document.credential-source-link",
                    "document.privilege",
                    "document.expiry-notice"
                )
            } else {
                setOf("payroll.line")
            }
            // Dependents point to their root through this relationship: "credential" for
            // credentials and "document" for payroll documents.
            val relationshipName = if (rootType == "document.credential") {
                "credential"
            } else {
                "document"
            }
            relatedRecords.asSequence()
                .filter { !it.tombstone && it.entityType in dependentTypes }
                .filter { it.payload?.relationships?.get(relationshipName) == listOf(deletedID) }
                .forEach { dependent ->
                    mutations[dependent.recordID] = FullAccountReadModelMutation(
                        recordID = dependent.recordID,
                        entityType = dependent.entityType,
                        tombstone = true,
                        payload = null
                    )
                }
        }
        actualByID.forEach { (rootID, row) ->
            val expectedRow = expectedByID[rootID]
            val expectedPayload = expectedRow?.payloadJson?.let { parseObject(it) }
            // The mapper's mutations replace any earlier mutation with the same record ID,
            // including calendar or logbook ones.
            FullAccountPrivateReadModelMapper.mutations(current, row, expectedPayload, rootType)
                .forEach { mutation -> mutations[mutation.recordID] = mutation }
        }
    }

    /**
     * Builds the final export. It keeps existing manifest entries still backed by a live
     * stored-file record and adds a stored-file record and entry for each uncovered local source
     * file. It then tombstones stored-file records the manifest no longer lists, writes the new
     * manifest and validates. The source files are returned sorted by fileID.
     */
    private suspend fun attachPrivateFiles(snapshot: AccountSnapshotV4, base: AccountSnapshotV4): FullAccountInitialExport {
        // The root is made absolute and normalized so the containment check against each resolved
        // source compares like with like.
        val sourceRoot = privateSourceRoot?.toAbsolutePath()?.normalize()
        val privateRows = database.localOnlyDao()
            .categorySnapshot(DOCUMENT_CATEGORY) +
            database.localOnlyDao().categorySnapshot(PAYROLL_CATEGORY)
        // When a document row and a payroll row share a localID, associateBy keeps the payroll row
        // because it comes later.
        val rowsByFileID = privateRows.associateBy { it.localID }
        // Live record IDs across all six collections of the planned snapshot; manifest links are
        // trimmed to these.
        val currentRecordIDs = sequenceOf(
            snapshot.collections.profile,
            snapshot.collections.calendar,
            snapshot.collections.logbook,
            snapshot.collections.documents,
            snapshot.collections.payroll,
            snapshot.collections.preferences
        ).flatMap { it.records.asSequence() }.filterNot { it.tombstone }.map { it.recordID }.toSet()
        // Files that the planner listed for stored files new in this batch are not existing ones:
        // they are attached below from their source.
        val existingManifest = PrivateFileManifest.decode(
            base.privateFileManifest.toString(),
            snapshot.ownerUID
        )
        // An entry survives only if the planned snapshot has a live stored-file record with its
        // fileID. Its links are then filtered: [S1, D7] with D7 tombstoned becomes [S1]. An entry
        // left with no links is dropped.
        val retainedFiles = existingManifest.files.mapNotNull { file ->
            val storedFile = snapshot.collections.documents.records.firstOrNull { record ->
                record.entityType == "document.stored-file" &&
                    !record.tombstone &&
                    record.payload?.attributes?.get("fileID")?.jsonPrimitive?.content == file.fileID
            } ?: return@mapNotNull null
            val fileRecordID = storedFile.recordID ?: return@mapNotNull null
            val relationships = file.recordIDs.filter {
                it == fileRecordID || it in currentRecordIDs
            }.distinct()
            if (relationships.isEmpty()) null else manifestEntry(file, relationships)
        }.toMutableList()
        val coveredFileIDs = retainedFiles.map { it.getValue("fileID").jsonPrimitive.content }.toMutableSet()
        var documents = snapshot.collections.documents
        val sourceFiles = mutableListOf<FullAccountSourceFile>()
        // Rows are processed in localID order so the output is the same on every run. A row
        // without sourceFileID, or whose file is already covered, adds nothing.
        rowsByFileID.values.sortedBy { it.localID }.forEach { row ->
            val payload = parseObject(row.payloadJson)
            val fileID = payload.text("sourceFileID") ?: return@forEach
            if (fileID in coveredFileIDs) return@forEach
            // Every failed check below throws IllegalArgumentException with a code string, and the
            // exception propagates out of next.
            val relativePath = requireNotNull(row.encryptedFileRelativePath) {
                "full-snapshot/private-source-missing"
            }
            if (sourceRoot == null) {
                throw IllegalArgumentException("full-snapshot/private-source-missing")
            }
            val source = sourceRoot.resolve(relativePath).normalize()
            // After normalization, a relative path that climbs out of the root with ".." fails
            // this check.
            require(source.startsWith(sourceRoot)) { "full-snapshot/private-source-missing" }
            require(Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) &&
                !Files.isSymbolicLink(source)) { "full-snapshot/private-source-missing" }
            val digest = requireNotNull(payload.text("sourceSHA256"))
            val byteCount = requireNotNull(payload["sourceByteCount"]?.jsonPrimitive?.content?.toLongOrNull())
            // The file must match both the recorded byte count and the recorded digest. The digest
            // is compared as a string against lowercase hex.
            require(Files.size(source) == byteCount && sha256(source) == digest) {
                "full-snapshot/private-source-integrity"
            }
            // An explicit sourceCategory wins. Otherwise a payroll row whose type contains "PRE"
            // in any case, such as "Prepayroll", becomes "prepayroll", other payroll rows become
            // "payroll", and document rows become "document".
            val category = payload.text("sourceCategory") ?: if (row.category == PAYROLL_CATEGORY) {
                if (payload.text("type").orEmpty().contains("PRE", ignoreCase = true)) {
                    "prepayroll"
                } else {
                    "payroll"
                }
            } else {
                "document"
            }
            val mediaType = payload.text("sourceMediaType") ?: "application/octet-stream"
            val displayName = payload.text("sourceFilename") ?: "documento"
            val fileRecordID = FullAccountPrivateReadModelMapper.recordID(
                "document.stored-file",
                fileID
            )
            val rootID = FullAccountPrivateReadModelMapper.rootID(
                snapshot,
                row,
                if (row.category == PAYROLL_CATEGORY) {
                    "payroll.document"
                } else {
                    "document.credential"
                }
            )
            val storedPayload = FullRecordPayload(
                attributes = buildJsonObject {
                    put("fileID", fileID)
                    put("originalFilename", displayName)
                    put("mimeType", mediaType)
                    put("sha256", digest)
                    put("byteCount", byteCount)
                    put("protectionClass", "completeUntilFirstUserAuthentication")
                    put("savedAt", row.updatedAt)
                    put("sourceKind", category)
                    put("verificationState", "verified")
                },
                relationships = mapOf("profile" to listOf(snapshot.collections.profile.records.single().recordID))
            )
            // The record is stamped with the planned snapshot's revision and generatedAt, and
            // contentHash is the canonical hash of its payload.
            val storedRecord = FullSyncRecord(
                recordID = fileRecordID,
                entityType = "document.stored-file",
                revision = snapshot.revision,
                updatedAt = snapshot.generatedAt,
                tombstone = false,
                contentHash = recordHash(storedPayload),
                payload = storedPayload
            )
            // Any earlier record with the same ID is replaced rather than duplicated.
            documents = documents.copy(
                revision = snapshot.revision,
                records = documents.records.filterNot { it.recordID == fileRecordID } + storedRecord
            )
            // A new entry links the stored-file record and the root record, with local storage
            // under this installation's ID.
            retainedFiles += buildJsonObject {
                put("fileID", fileID)
                put("category", category)
                put("recordIDs", buildJsonArray {
                    add(fileRecordID)
                    add(rootID)
                })
                put("displayName", displayName)
                put("mediaType", mediaType)
                put("plaintextSHA256", digest)
                put("byteCount", byteCount)
                put("storage", buildJsonObject {
                    put("kind", "local")
                    put("sourceInstallationID", installationID)
                })
            }
            coveredFileIDs += fileID
            sourceFiles += FullAccountSourceFile(
                fileID = fileID,
                source = source,
                category = category,
                plaintextSHA256 = digest,
                byteCount = byteCount
            )
        }
        // first() cannot fail for these entries: each retained entry required a live stored-file
        // record, and each new entry added one.
        val manifestFileIDs = retainedFiles.map {
            it.getValue("fileID").jsonPrimitive.content
        }.map { fileID ->
            documents.records.first { record ->
                record.entityType == "document.stored-file" &&
                    !record.tombstone &&
                    record.payload?.attributes?.get("fileID")?.jsonPrimitive?.content == fileID
            }.recordID
        }.toSet()
        // Stored-file records no longer referenced by the manifest become tombstones
        documents = documents.copy(
            records = documents.records.map { record ->
                if (record.entityType != "document.stored-file" ||
                    record.tombstone ||
                    record.recordID in manifestFileIDs
                ) {
                    record
                } else {
                    record.copy(
                        revision = snapshot.revision,
                        updatedAt = snapshot.generatedAt,
                        tombstone = true,
                        contentHash = CanonicalJson.tombstoneHash,
                        deletedAt = snapshot.generatedAt,
                        payload = null
                    )
                }
            }
        )
        // Entries are sorted by fileID, and epoch and revision come from the planned snapshot, so
        // the same inputs give the same manifest JSON.
        val manifest = buildJsonObject {
            put("format", "mi-progra-private-files")
            put("schemaVersion", 1)
            put("ownerUID", snapshot.ownerUID)
            put("epoch", snapshot.syncEpoch)
            put("revision", snapshot.revision)
            put(
                "files",
                JsonArray(retainedFiles.sortedBy { it.getValue("fileID").jsonPrimitive.content })
            )
        }
        val nextSnapshot = snapshot.copy(
            collections = snapshot.collections.copy(documents = documents),
            privateFileManifest = manifest
        )
        // Runs on the finished snapshot because the planner was told not to validate.
        nextSnapshot.validate()
        return FullAccountInitialExport(nextSnapshot, sourceFiles.sortedBy { it.fileID })
    }

    /**
     * Rebuilds a retained manifest entry with its filtered record IDs. The storage object is
     * copied field by field according to its kind.
     */
    private fun manifestEntry(file: PrivateManifestFile, recordIDs: List<String>): JsonObject =
        buildJsonObject {
            put("fileID", file.fileID)
            put("category", file.category)
            put("recordIDs", buildJsonArray {
                for (recordID in recordIDs) {
                    add(recordID)
                }
            })
            put("displayName", file.displayName)
            put("mediaType", file.mediaType)
            put("plaintextSHA256", file.plaintextSHA256)
            put("byteCount", file.byteCount)
            put("storage", when (val storageValue = file.storage) {
                is PrivateFileStorage.Local -> buildJsonObject {
                    put("kind", "local")
                    put("sourceInstallationID", storageValue.sourceInstallationID)
                }
                is PrivateFileStorage.GoogleDrive -> buildJsonObject {
                    put("kind", "googleDrive")
                    put("cipherFormat", storageValue.cipherFormat)
                    put("connectionID", storageValue.connectionID)
                    put("objectID", storageValue.objectID)
                    put("ciphertextSHA256", storageValue.ciphertextSHA256)
                    put("ciphertextByteCount", storageValue.ciphertextByteCount)
                }
            })
        }

    /**
     * Hashes the canonical form of the serialized payload, the same hash stored in contentHash.
     */
    private fun recordHash(payload: FullRecordPayload): String =
        CanonicalJson.sha256(
            Json.encodeToJsonElement(
                FullRecordPayload.serializer(),
                payload
            )
        )

    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }

    /**
     * Reads the file in chunks of 1 shl 20 = 1,048,576 bytes until read returns -1, then formats
     * the digest as two lowercase hex digits per byte.
     */
    private fun sha256(path: Path): String =
        Files.newInputStream(path).use { stream ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(1 shl 20)
            var count: Int
            while (stream.read(buffer).also { count = it } >= 0) {
                digest.update(buffer, 0, count)
            }
            digest.digest().joinToString(separator = "") { "%02x".format(it) }
        }

    /**
     * Returns trimmed text, or null for a missing key, JSON null or whitespace, so "  " gives
     * null. A value that is an object or array throws.
     */
    private fun JsonObject.text(key: String): String? =
        this[key]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Converts a decimal string to hundredths: "12.34" gives 1234. "12.345" cannot be rounded
     * exactly, a value beyond Long range fails longValueExact, and non-numeric text fails to
     * parse; all three give null.
     */
    private fun toMinorUnits(value: String): Long? = runCatching {
        BigDecimal(value).movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact()
    }.getOrNull()

    /**
     * Keys in changed replace those in base. For example, base {"a":1,"b":2} with changed {"b":3}
     * gives {"a":1,"b":3}. A null changed returns base, and a null base returns changed.
     */
    private fun overlay(base: JsonObject?, changed: JsonObject?): JsonObject? =
        changed?.let { nextValue ->
            base?.let { JsonObject(it + nextValue) } ?: nextValue
        } ?: base

}
