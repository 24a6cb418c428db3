/*
 * Turns an account snapshot into local read-model rows and replaces the stored rows with them.
 * project validates the snapshot and indexes every record by ID so that relationship ID lists can
 * be resolved. It then builds profile, calendar, logbook, settings, document and payroll rows from
 * records that are not tombstones, so deleted records are dropped rather than stored as deletions.
 * Each flight payload is flattened once and reused for both a calendar row and a logbook row.
 * replaceWith clears each table or category before upserting, and gives document and payroll rows
 * a file path by reading sourceFileID back out of their JSON.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.data.local.CalendarRecordEntity
import com.welvinix.core.data.local.LocalOnlyMetadataEntity
import com.welvinix.core.data.local.LogbookRecordEntity
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.local.ProfileEntity
import com.welvinix.core.data.local.SettingsEntity
import com.welvinix.core.model.contracts.AccountSnapshotV4
import com.welvinix.core.model.contracts.FullRecordPayload
import com.welvinix.core.model.contracts.FullSyncRecord
import com.welvinix.core.model.contracts.PrivateFileManifest
import com.welvinix.core.model.contracts.PrivateManifestFile

import java.math.BigDecimal
import java.math.RoundingMode

import kotlin.math.abs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Proyecta un snapshot de cuenta completa en los read models locales. */
class FullAccountReadModelProjector {
    /**
     * The two category strings tag local-only metadata rows, and replaceWith deletes by them, so
     * rows under any other category are left alone.
     */
    private companion object {
        const val DOCUMENT_CATEGORY = "personal-document-metadata-v1"
        const val PAYROLL_CATEGORY = "payroll-local-v1"
        /**
         * money prints these currencies with no fraction digits and every other code with two.
         */
        val ZERO_DECIMAL_CURRENCIES = setOf("CLP", "ISK", "JPY", "KRW")
    }

    /**
     * project runs before any clear call, so a snapshot that fails validation or lacks a profile
     * throws while the existing rows are still untouched.
     */
    suspend fun replaceWith(
        database: MiPrograDatabase,
        snapshot: AccountSnapshotV4,
    ) {
        val projection = project(snapshot)
        val dao = database.syncRecordDao()
        dao.clearProfile()
        dao.upsertProfile(projection.profile)
        dao.clearCalendar()
        projection.calendar.forEach { dao.upsertCalendar(it) }
        dao.clearLogbook()
        projection.logbook.forEach { dao.upsertLogbook(it) }
        dao.clearSettings()
        projection.settings?.let { dao.upsertSettings(it) }
        val local = database.localOnlyDao()
        // Private files are keyed by fileID, so a row whose sourceFileID is absent here gets a
        // null path instead of failing.
        val files = database.fullAccountDao().privateFiles(snapshot.ownerUID).associateBy { it.fileID }
        local.deleteCategory(DOCUMENT_CATEGORY)
        projection.documents.forEach { row ->
            val fileID = row.payloadJson.sourceFileID()
            // A relativePath of "ab/cd" is stored as "full-account/private/ab/cd"; when the row
            // JSON has no sourceFileID, the path is null.
            local.upsert(row.copy(encryptedFileRelativePath = fileID?.let { files[it]?.relativePath }?.let { "full-account/private/$it" }))
        }
        local.deleteCategory(PAYROLL_CATEGORY)
        projection.payroll.forEach { row ->
            val fileID = row.payloadJson.sourceFileID()
            local.upsert(row.copy(encryptedFileRelativePath = fileID?.let { files[it]?.relativePath }?.let { "full-account/private/$it" }))
        }
    }

    /**
     * Profile rule: the profile collection must hold exactly one record and it must not be a
     * tombstone; zero or several records make singleOrNull return null and raise profile-missing.
     */
    internal fun project(snapshot: AccountSnapshotV4): FullAccountReadModelProjection {
        snapshot.validate()
        val records = snapshot.collections.run { listOf(profile, calendar, logbook, documents, payroll, preferences) }
            .flatMap { it.records }
        // byID still holds tombstoned records; related and relatedOne drop them when they resolve
        // links, and for a repeated recordID the last record wins.
        val byID = records.associateBy { it.recordID }
        val profileRecord = snapshot.collections.profile.records.singleOrNull()
            ?.also { require(!it.tombstone) { "full-snapshot/profile-deleted" } }
            ?: throw IllegalArgumentException("full-snapshot/profile-missing")
        val activities = snapshot.collections.calendar.records
            .filter { !it.tombstone && it.entityType == "calendar.activity" }
            .map { it.toCalendarActivityReadModel() }
        val flights = snapshot.collections.logbook.records
            .filter { !it.tombstone && it.entityType == "logbook.flight" }
            .associateWith { it.flattenFlight(byID) }
        // Attributes from every settings.* record are merged into one object, and a key repeated
        // across records keeps the value from the later record; when nothing is left, settings
        // stays null and replaceWith stores no settings row.
        val settings = snapshot.collections.preferences.records
            .filter { !it.tombstone && it.entityType.startsWith("settings.") }
            .flatMap { it.requirePayload().attributes.entries }
            .associate { it.key to it.value }
            .takeIf { it.isNotEmpty() }
            ?.let { values ->
                val payload = JsonObject(values)
                SettingsEntity(
                    recordID = "settings:full-account:${snapshot.ownerUID}",
                    entityType = "settings",
                    revision = snapshot.collections.preferences.revision,
                    updatedAt = snapshot.generatedAt,
                    tombstone = false,
                    deletedAt = null,
                    contentHash = CanonicalJson.sha256(payload),
                    payloadJson = payload.toString(),
                )
            }
        // Calendar rows list activities first and then flights, and each flight row carries the
        // same flattened payload as its logbook row.
        return FullAccountReadModelProjection(
            profile = profileRecord.toProfileReadModel(),
            calendar = activities + flights.map { (record, payload) -> record.toCalendarFlightReadModel(payload) },
            logbook = flights.map { (record, payload) -> record.toLogbookReadModel(payload) },
            settings = settings,
            documents = documentRows(snapshot),
            payroll = payrollRows(snapshot, byID),
        )
    }

    /**
     * Only live document.credential records become rows; their attributes are reshaped under
     * display keys rather than copied.
     */
    private fun documentRows(snapshot: AccountSnapshotV4): List<LocalOnlyMetadataEntity> =
        snapshot.collections.documents.records
            .filter { !it.tombstone && it.entityType == "document.credential" }
            .map { record ->
                val attrs = record.requirePayload().attributes
                val file = privateFile(snapshot, record.recordID)
                LocalOnlyMetadataEntity(record.recordID, DOCUMENT_CATEGORY, record.updatedAt, buildJsonObject {
                    put("title", attrs.text("title") ?: "Documento")
                    // Labels are de-duplicated before joining, so qualification "TR", subtype "TR"
                    // and aircraftScope "A320" give "TR · A320"; the key is always written, even
                    // as an empty string.
                    put("documentClass", listOfNotNull(attrs.text("qualification"), attrs.text("subtype"), attrs.text("aircraftScope")).distinct().joinToString(" · "))
                    attrs.text("issueLocalDate")?.let { put("issuedAt", it) }
                    attrs.text("expiryLocalDate")?.let { put("expiresAt", it) }
                    attrs.text("type")?.let { put("kind", it) }
                    // A missing reviewState or any value other than "confirmed" marks the document
                    // for review.
                    put("needsReview", attrs.text("reviewState") != "confirmed")
                    file?.let {
                        put("sourceFileID", it.fileID); put("sourceFilename", it.displayName)
                        put("sourceMediaType", it.mediaType); put("sourceSHA256", it.plaintextSHA256)
                        put("sourceByteCount", it.byteCount); put("sourceCategory", it.category)
                    }
                }.toString())
            }

    /**
     * Payroll rows take live payroll.document records and resolve their "lines" relationship so
     * that tax and social security can be derived from the individual lines.
     */
    private fun payrollRows(
        snapshot: AccountSnapshotV4,
        byID: Map<String, FullSyncRecord>,
    ): List<LocalOnlyMetadataEntity> = snapshot.collections.payroll.records
        .filter { !it.tombstone && it.entityType == "payroll.document" }
        .map { record ->
            val attrs = record.requirePayload().attributes
            val lines = record.related("lines", byID)
            val file = privateFile(snapshot, record.recordID)
            val currency = attrs.text("currencyCode") ?: "EUR"
            LocalOnlyMetadataEntity(record.recordID, PAYROLL_CATEGORY, record.updatedAt, buildJsonObject {
                // The match ignores case, so any documentType containing "pre" is labelled
                // PREPAYROLL and everything else, including a missing type, is labelled PAYSLIP.
                put("type", if ((attrs.text("documentType") ?: "").lowercase().contains("pre")) "PREPAYROLL" else "PAYSLIP")
                put("currencyCode", currency)
                period(attrs)?.let { put("period", it) }
                money(attrs.long("grossMinorUnits"), currency)?.let { put("gross", it) }
                money(attrs.long("netMinorUnits"), currency)?.let { put("net", it) }
                // These sums go in first, and the explicit incomeTaxMinorUnits and
                // socialSecurityMinorUnits writes below replace the same keys when those
                // attributes exist.
                money(sumLines(lines, "tax", "irpf", "retencion", "withholding"), currency)?.let { put("incomeTax", it) }
                money(sumLines(lines, "social", "seguridad", "security"), currency)?.let { put("socialSecurity", it) }
                money(attrs.long("incomeTaxMinorUnits"), currency)?.let { put("incomeTax", it) }
                money(attrs.long("socialSecurityMinorUnits"), currency)?.let { put("socialSecurity", it) }
                file?.let {
                    put("sourceFileID", it.fileID); put("sourceFilename", it.displayName)
                    put("sourceMediaType", it.mediaType); put("sourceSHA256", it.plaintextSHA256)
                    put("sourceByteCount", it.byteCount); put("sourceCategory", it.category)
                }
            }.toString())
        }

    /**
     * The manifest is decoded again on every call, which happens once per document or payroll
     * record; a file that lists the recordID directly wins before any link is followed.
     */
    private fun privateFile(snapshot: AccountSnapshotV4, recordID: String): PrivateManifestFile? {
        val files = PrivateFileManifest.decode(snapshot.privateFileManifest.toString(), snapshot.ownerUID).files
        return files.firstOrNull { it.recordIDs.contains(recordID) } ?: run {
            // Tombstoned records are left out of this lookup, so a chain of links stops at a
            // deleted record.
            val records = snapshot.allRecords().filter { !it.tombstone }.associateBy { it.recordID }
            val seen = mutableSetOf<String>()
            // Sigue los enlaces de origen hasta llegar a un fichero almacenado.
            fun linked(id: String): PrivateManifestFile? {
                // seen stops cycles and repeat visits; the search is depth-first through the keys
                // in the order listed, and the first file it reaches is returned.
                if (!seen.add(id)) return null
                val rec = records[id] ?: return null
                if (rec.entityType == "document.stored-file") {
                    // A stored-file record ends the walk even when no manifest entry matches its
                    // fileID; its own links are not followed.
                    return files.firstOrNull { it.fileID == rec.payload?.attributes?.text("fileID") }
                }
                return listOf("sourceLinks", "documentSource", "storedFile", "sourceFile").firstNotNullOfOrNull { key ->
                    rec.payload?.relationships?.get(key).orEmpty().firstNotNullOfOrNull { linked(it) }
                }
            }
            linked(recordID)
        }
    }

    /**
     * Malformed JSON, a non-object root, or a non-primitive sourceFileID all make runCatching
     * return null instead of throwing.
     */
    private fun String?.sourceFileID(): String? = this?.let {
        runCatching {
            Json.parseToJsonElement(it).jsonObject["sourceFileID"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
    }

    /**
     * The hash and payloadJson come from the same attributes object, so the stored hash matches
     * the stored JSON.
     */
    private fun FullSyncRecord.toProfileReadModel(): ProfileEntity {
        val payload = requirePayload().attributes
        return ProfileEntity(
            recordID = recordID,
            entityType = "profile",
            revision = revision,
            updatedAt = updatedAt,
            tombstone = false,
            deletedAt = null,
            contentHash = CanonicalJson.sha256(payload),
            payloadJson = payload.toString(),
        )
    }

    /**
     * alias only fills keys that are missing, so attributes with only startLocalDate gain
     * startDate and operationalDate with the same value, while an existing operationalDate is
     * kept.
     */
    private fun FullSyncRecord.toCalendarActivityReadModel(): CalendarRecordEntity {
        val values = requirePayload().attributes.toMutableMap()
        alias(values, "startDate", "startLocalDate")
        alias(values, "endDate", "endLocalDate")
        alias(values, "operationalDate", "startLocalDate")
        val payload = JsonObject(values)
        return CalendarRecordEntity(
            recordID = recordID,
            entityType = "calendar.activity",
            revision = revision,
            updatedAt = updatedAt,
            tombstone = false,
            deletedAt = null,
            contentHash = CanonicalJson.sha256(payload),
            operationalDate = payload.text("operationalDate"),
            provenanceID = provenanceID,
            payloadJson = payload.toString(),
        )
    }

    /**
     * Takes the payload from flattenFlight so that the calendar copy of a flight hashes the same
     * as its logbook copy.
     */
    private fun FullSyncRecord.toCalendarFlightReadModel(payload: JsonObject): CalendarRecordEntity =
        CalendarRecordEntity(
            recordID = recordID,
            entityType = "calendar.flight",
            revision = revision,
            updatedAt = updatedAt,
            tombstone = false,
            deletedAt = null,
            contentHash = CanonicalJson.sha256(payload),
            operationalDate = payload.text("operationalDate"),
            provenanceID = provenanceID,
            payloadJson = payload.toString(),
        )

    private fun FullSyncRecord.toLogbookReadModel(payload: JsonObject): LogbookRecordEntity =
        LogbookRecordEntity(
            recordID = recordID,
            entityType = "logbook.flight",
            revision = revision,
            updatedAt = updatedAt,
            tombstone = false,
            deletedAt = null,
            contentHash = CanonicalJson.sha256(payload),
            operationalDate = payload.text("operationalDate"),
            provenanceID = provenanceID,
            payloadJson = payload.toString(),
        )

    /**
     * Flattening copies the flight's attributes and folds in data from linked records (sources,
     * timings, totals, crew, endorsements, night calculations, signatures) so that each read model
     * needs only one JSON object.
     */
    private fun FullSyncRecord.flattenFlight(byID: Map<String, FullSyncRecord>): JsonObject {
        val values = requirePayload().attributes.toMutableMap()
        alias(values, "operationalDate", "operationalLocalDate")

        // Among roster sources, the latest one is chosen by comparing observedAt as plain strings,
        // and a source with no observedAt sorts as empty.
        val source = related("sources", byID)
            .filter { it.requirePayload().attributes.text("sourceKind") == "roster" }
            .maxByOrNull { it.requirePayload().attributes.text("observedAt").orEmpty() }
        source?.requirePayload()?.attributes?.text("sourceRecordID")?.let { values["sourceCalendarRecordID"] = JsonPrimitive(it) }
        // Only a JSON boolean true counts here; the string "true" does not match.
        if (values["isSimulator"] == JsonPrimitive(true)) alias(values, "fstdRegistration", "aircraftRegistration")
        // The scheduled timing attributes are stored under both scheduledTiming and scheduled.
        relatedOne("scheduledTiming", byID)?.let { timing ->
            val attrs = timing.requirePayload().attributes
            values["scheduledTiming"] = attrs
            values["scheduled"] = attrs
        }
        relatedOne("actualTiming", byID)?.let {
            values["actualTiming"] = it.requirePayload().attributes
        }
        relatedOne("totals", byID)?.let {
            values["totals"] = it.requirePayload().attributes
        }
        related("crewMembers", byID)
            .mapNotNull { it.requirePayload().attributes.text("displayName") }
            .takeIf { it.isNotEmpty() }
            ?.let { values["crew"] = JsonArray(it.map(::JsonPrimitive)) }
        val endorsements = related("endorsements", byID)
        // If an android-free-text endorsement exists, only that one is used; otherwise the text of
        // all endorsements is joined with newlines, using text before title.
        val freeTextEndorsement = endorsements.firstOrNull { endorsement ->
            endorsement.requirePayload().attributes.text("kind") == "android-free-text"
        }
        (freeTextEndorsement?.let { listOf(it) } ?: endorsements)
            .mapNotNull { endorsement ->
                endorsement.requirePayload().attributes.let { it.text("text") ?: it.text("title") }
            }
            .filter { it.isNotBlank() }
            .joinToString("\n")
            .takeIf { it.isNotBlank() }
            ?.let { values["endorsementsText"] = JsonPrimitive(it) }
        related("nightCalculations", byID).map { night ->
            val nightValues = night.requirePayload().attributes.toMutableMap()
            alias(nightValues, "minutes", "computedMinutes")
            alias(nightValues, "version", "calculationVersion")
            // Unlike text(), this reads verificationState without trimming, and any value other
            // than exactly "confirmed" becomes "calculated".
            val state = if (nightValues["verificationState"]?.jsonPrimitive?.contentOrNull == "confirmed") "confirmed" else "calculated"
            nightValues["state"] = JsonPrimitive(state)
            JsonObject(nightValues)
        }
            .takeIf { it.isNotEmpty() }
            ?.let { values["nightRecords"] = JsonArray(it) }
        // Only the first android signature that is not revoked is traced; isRevoked must be the
        // boolean true to exclude a signature.
        related("signatures", byID).firstOrNull { signature ->
            val attrs = signature.requirePayload().attributes
            attrs.text("source") == "android" && attrs["isRevoked"] != JsonPrimitive(true)
        }?.let { signature ->
            val trace = buildJsonArray {
                // move is true for the first point of each stroke, so the trace lifts the pen
                // between strokes; points lacking x or y are skipped.
                signature.related("strokes", byID).forEach { stroke ->
                    stroke.related("points", byID).forEachIndexed { index, point ->
                        val attrs = point.requirePayload().attributes
                        val x = attrs["x"]
                        val y = attrs["y"]
                        if (x != null && y != null) add(buildJsonObject {
                            put("x", x)
                            put("y", y)
                            put("move", index == 0)
                        })
                    }
                }
            }
            // signedAt is copied only when at least one point was traced.
            if (trace.isNotEmpty()) {
                values["signatureTrace"] = trace
                signature.requirePayload().attributes["signedAt"]?.let { values["signedAt"] = it }
            }
        }
        return JsonObject(values)
    }

    /**
     * Returns null when the relationship lists zero or several IDs, when the ID is unknown, or
     * when the target is a tombstone.
     */
    private fun FullSyncRecord.relatedOne(
        relationship: String,
        byID: Map<String, FullSyncRecord>,
    ): FullSyncRecord? = requirePayload().relationships[relationship].orEmpty().singleOrNull()
        ?.let { byID[it] }
        ?.takeIf { !it.tombstone }

    /**
     * IDs not found in byID and tombstoned targets are dropped silently, and the listed order is
     * kept.
     */
    private fun FullSyncRecord.related(
        relationship: String,
        byID: Map<String, FullSyncRecord>,
    ): List<FullSyncRecord> =
        requirePayload().relationships[relationship].orEmpty().mapNotNull(byID::get).filter { !it.tombstone }

    /**
     * Callers filter out tombstones first, so a live record without a payload aborts the whole
     * projection.
     */
    private fun FullSyncRecord.requirePayload(): FullRecordPayload =
        payload ?: throw IllegalArgumentException("full-snapshot/active-record-without-payload")

    /**
     * Covers the same six collections that project flattens.
     */
    private fun AccountSnapshotV4.allRecords(): List<FullSyncRecord> =
        with(collections) { listOf(profile, calendar, logbook, documents, payroll, preferences) }.flatMap { it.records }

    /**
     * The destination key wins if it is present at all; an explicit JSON null is a JsonNull value,
     * not a Kotlin null, so it also blocks the copy.
     */
    private fun alias(values: MutableMap<String, JsonElement>, destination: String, source: String) {
        if (values[destination] == null) values[source]?.let { values[destination] = it }
    }

    /**
     * Blank or whitespace-only values count as absent, and an object or array stored under the key
     * makes jsonPrimitive throw.
     */
    private fun JsonObject.text(key: String): String? =
        this[key]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * longOrNull parses the primitive's content, so a quoted "1500" reads as 1500, while a decimal
     * or text value gives null.
     */
    private fun JsonObject.long(key: String): Long? =
        this[key]?.jsonPrimitive?.longOrNull

    /**
     * When start and end share their first seven characters (year and month), that prefix is
     * returned; different months give "start – end"; if only one date is present, it is returned
     * alone.
     */
    private fun period(attributes: JsonObject): String? {
        val start = attributes.text("periodStartLocalDate")
        val end = attributes.text("periodEndLocalDate")
        return if (start != null && end != null && start.take(7) == end.take(7)) start.take(7) else if (start != null && end != null) "$start – $end" else start ?: end
    }

    /**
     * With two digits, 123456 EUR becomes "1234.56" and -5 becomes "-0.05"; with zero digits, 1234
     * JPY stays "1234". The scale already matches after movePointLeft, so UNNECESSARY never has to
     * round.
     */
    private fun money(minorUnits: Long?, currency: String): String? {
        if (minorUnits == null) return null
        val digits = if (currency.uppercase() in ZERO_DECIMAL_CURRENCIES) 0 else 2
        return BigDecimal.valueOf(minorUnits).movePointLeft(digits).setScale(digits, RoundingMode.UNNECESSARY).toPlainString()
    }

    /**
     * A line counts when any token appears in its lowercased category, conceptCode or label and it
     * has an amount. Amounts are summed as absolute values, so -150 and 200 give 350. The result
     * is null when no line matches, which leaves the key unwritten.
     */
    private fun sumLines(lines: List<FullSyncRecord>, vararg tokens: String): Long? =
        lines.mapNotNull { line ->
            val attrs = line.requirePayload().attributes
            val text = listOfNotNull(attrs.text("category"), attrs.text("conceptCode"), attrs.text("label")).joinToString(" ").lowercase()
            val amount = attrs.long("amountMinorUnits")
            amount?.takeIf { tokens.any { token -> text.contains(token) } }
        }.takeIf { it.isNotEmpty() }?.sumOf { abs(it) }
}
