/*
 * Turns an edited local-only row, whose payloadJson holds UI fields, into read-model mutations for
 * a credential or payroll document in an account snapshot. The row is first matched to a snapshot
 * record so that record's ID, attributes and relationships are reused; otherwise IDs are derived
 * from type and local ID. mutations compares the new UI object with the previous one key by key,
 * writes only changed fields, fills defaults for absent attributes, and adds related records such
 * as stored files, sources, links, uploads and deduction lines. The root record's mutation is
 * always appended last.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.data.local.LocalOnlyMetadataEntity
import com.welvinix.core.model.contracts.AccountSnapshotV4
import com.welvinix.core.model.contracts.FullSyncRecord
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.YearMonth
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object FullAccountPrivateReadModelMapper {
    /**
     * Hashing type and identity with a NUL between them gives the same ID on every call for the
     * same pair, so repeated mappings target the same records; the separator keeps pairs like
     * ("a","bc") and ("ab","c") apart.
     */
    fun recordID(type: String, identity: String): String =
        "record:${CanonicalJson.sha256("$type\u0000$identity")}"

    // Matches either by record ID or by the local ID stored in the record's attributes.
    fun existing(snapshot: AccountSnapshotV4, row: LocalOnlyMetadataEntity, type: String): FullSyncRecord? {
        // Types starting with "document." are searched among document records, all others among
        // payroll records; tombstoned records are not filtered out here.
        val candidates = if (type.startsWith("document.")) {
            snapshot.collections.documents.records
        } else {
            snapshot.collections.payroll.records
        }
        val localKey = if (type == "document.credential") "credentialID" else "documentID"
        return candidates.firstOrNull {
            it.entityType == type && (it.recordID == row.localID || it.payload?.attributes?.text(localKey) == row.localID)
        }
    }

    /**
     * Yields the same root ID that mutations uses, whether or not a matching record exists yet.
     */
    fun rootID(snapshot: AccountSnapshotV4, row: LocalOnlyMetadataEntity, type: String): String =
        existing(snapshot, row, type)?.recordID ?: recordID(type, row.localID)

    fun mutations(
        snapshot: AccountSnapshotV4,
        row: LocalOnlyMetadataEntity,
        previousUI: JsonObject?,
        type: String,
    ): List<FullAccountReadModelMutation> {
        // Throws if the payload is not a JSON object. An identical payload returns no mutations at
        // all, not even an updatedAt refresh.
        val ui = Json.parseToJsonElement(row.payloadJson).jsonObject
        if (previousUI == ui) return emptyList()
        val current = existing(snapshot, row, type)
        val currentAttributes = current?.payload?.attributes ?: JsonObject(emptyMap())
        val rootID = current?.recordID ?: recordID(type, row.localID)
        // single() throws unless the snapshot holds exactly one profile record; every mutation
        // built here links to it.
        val profileID = snapshot.collections.profile.records.single().recordID
        val result = mutableListOf<FullAccountReadModelMutation>()
        // Both maps are copies seeded from the current record, so untouched attributes and
        // relationships survive and the snapshot itself is not modified.
        val attributes = currentAttributes.toMutableMap()
        val relationships = (current?.payload?.relationships ?: emptyMap()).toMutableMap()

        val sourceFileID = ui.text("sourceFileID")
        // Only a live stored-file record whose fileID matches is reused; otherwise the ID is
        // derived from the file ID.
        val existingSourceFile = sourceFileID?.let { id ->
            snapshot.collections.documents.records.firstOrNull {
                it.entityType == "document.stored-file" && !it.tombstone && it.payload?.attributes?.text("fileID") == id
            }
        }
        val storedFileRecordID = sourceFileID?.let { existingSourceFile?.recordID ?: recordID("document.stored-file", it) }
        // Runs on every call, not only when sourceFileID changed, but emits nothing once a live
        // record with that ID exists. A missing sourceByteCount or sourceSHA256 makes
        // requireNotNull throw.
        if (sourceFileID != null && storedFileRecordID != null && snapshot.collections.documents.records.none { it.recordID == storedFileRecordID && !it.tombstone }) {
            result += mutation(storedFileRecordID, "document.stored-file", buildJsonObject {
                put("fileID", sourceFileID)
                put("byteCount", requireNotNull(ui["sourceByteCount"]))
                put("mimeType", ui.text("sourceMediaType") ?: "application/octet-stream")
                put("originalFilename", ui.text("sourceFilename") ?: "Documento")
                put("sha256", requireNotNull(ui.text("sourceSHA256")))
                put("protectionClass", "completeUntilFirstUserAuthentication")
                put("savedAt", row.updatedAt)
                put("sourceKind", ui.text("sourceCategory") ?: "document")
                put("verificationState", "verified")
            }, mapOf("profile" to listOf(profileID)))
        }

        if (type == "document.credential") {
            // putDefault fills only absent keys, so existing values, including an explicit JSON
            // null, win over these defaults.
            attributes.putDefault("credentialID", row.localID)
            // Prefers the stored credentialID so the logical identity stays tied to the record's
            // first ID.
            attributes.putDefault("logicalIdentity", "android:${currentAttributes.text("credentialID") ?: row.localID}")
            attributes.putDefault("entryOrigin", "manual")
            attributes.putDefault("sourceRelease", "android")
            attributes.putDefault("updateSource", "manual")
            attributes.putDefault("type", ui.text("kind")?.lowercase() ?: "other")
            attributes.putDefault("title", ui.text("title") ?: "Documento")
            // putField writes a field only when it differs from previousUI, or always when
            // previousUI is null; a key missing from the UI is written as JSON null. For example,
            // issueLocalDate lands in issuedAt.
            attributes.putField(ui, previousUI, "title")
            attributes.putField(ui, previousUI, "issuedAt", "issueLocalDate")
            attributes.putField(ui, previousUI, "expiresAt", "expiryLocalDate")
            attributes.putField(ui, previousUI, "documentClass", "qualification")
            if (ui.changed(previousUI, "kind")) attributes["type"] = JsonPrimitive(ui.text("kind")?.lowercase() ?: "other")
            // needsReview absent, null or false maps to "confirmed"; only true maps to "pending".
            if (ui.changed(previousUI, "needsReview")) attributes["reviewState"] = JsonPrimitive(if (ui["needsReview"]?.jsonPrimitive?.booleanOrNull == true) "pending" else "confirmed")
            // updatedAt is overwritten on every mapping that reaches this point.
            attributes["updatedAt"] = JsonPrimitive(row.updatedAt)
            relationships["profile"] = listOf(profileID)
            // Source and link records are emitted on the first mapping and whenever sourceFileID
            // changes. Their IDs derive from file and credential IDs, so the same file yields the
            // same records, and distinct() keeps sourceLinks free of duplicates. Links to earlier
            // files stay in the list.
            if (sourceFileID != null && storedFileRecordID != null && ui.changed(previousUI, "sourceFileID")) {
                val sourceID = "android-source:$sourceFileID"
                val sourceRecordID = recordID("document.source", sourceID)
                val linkID = "android-link:${currentAttributes.text("credentialID") ?: row.localID}:$sourceFileID"
                val linkRecordID = recordID("document.credential-source-link", linkID)
                relationships["sourceLinks"] = ((relationships["sourceLinks"] ?: emptyList()) + linkRecordID).distinct()
                result += mutation(sourceRecordID, "document.source", buildJsonObject {
                    put("sourceID", sourceID); put("classification", "document"); put("createdAt", row.updatedAt); put("updatedAt", row.updatedAt)
                    put("displayName", ui.text("sourceFilename") ?: "Documento")
                    put("mimeType", ui.text("sourceMediaType") ?: "application/octet-stream")
                    put("sourceHash", requireNotNull(ui.text("sourceSHA256")))
                    put("sourceType", "imported"); put("byteCount", ui["sourceByteCount"] ?: JsonPrimitive(0))
                }, mapOf("profile" to listOf(profileID), "storedFile" to listOf(storedFileRecordID)))
                result += mutation(linkRecordID, "document.credential-source-link", buildJsonObject {
                    put("linkID", linkID); put("ordering", 0); put("relationKind", "evidence")
                }, mapOf("credential" to listOf(rootID), "documentSource" to listOf(sourceRecordID)))
            }
        } else {
            attributes.putDefault("documentID", row.localID)
            // documentType is only a default: a UI type containing "pre" in any case gives
            // "prepayroll" on first mapping, and later type changes leave it as is.
            attributes.putDefault("documentType", if (ui.text("type").orEmpty().contains("PRE", true)) "prepayroll" else "payroll")
            attributes.putDefault("currencyCode", ui.text("currencyCode") ?: "EUR")
            // The stored currency wins over the UI's, so a later currencyCode change in the UI
            // does not change how amounts are scaled.
            val currency = attributes.getValue("currencyCode").jsonPrimitive.content
            // Only a well-formed yyyy-MM value sets the dates, to the month's first and last day;
            // for a February period the end is the 28th or 29th as the year decides. Other values
            // leave the dates unchanged.
            if (ui.changed(previousUI, "period")) ui.text("period")?.takeIf { it.matches(Regex("""^\d{4}-\d{2}$""")) }?.let {
                val month = YearMonth.parse(it)
                attributes["periodStartLocalDate"] = JsonPrimitive(month.atDay(1).toString())
                attributes["periodEndLocalDate"] = JsonPrimitive(month.atEndOfMonth().toString())
            }
            // When no valid period has ever been set, both dates are written as empty strings.
            attributes.putDefault("periodStartLocalDate", "")
            attributes.putDefault("periodEndLocalDate", "")
            // For example, gross "1234.56" in EUR becomes grossMinorUnits 123456.
            listOf("gross" to "grossMinorUnits", "net" to "netMinorUnits").forEach { (source, target) ->
                if (ui.changed(previousUI, source)) ui.text(source)?.let { attributes[target] = JsonPrimitive(minor(it, currency)) }
            }
            val uploadKey = "android-upload:${currentAttributes.text("documentID") ?: row.localID}"
            val uploadID = relationships["upload"]?.singleOrNull() ?: recordID("payroll.upload", uploadKey)
            // An upload record is emitted only while the root has no upload link; once linked, the
            // relationship is kept as it is.
            if (relationships["upload"].isNullOrEmpty()) {
                result += mutation(uploadID, "payroll.upload", buildJsonObject {
                    put("uploadID", uploadKey)
                    // Without a source hash, the SHA-256 of the local ID fills filenameHash.
                    put("filenameHash", ui.text("sourceSHA256") ?: CanonicalJson.sha256(row.localID))
                    put("importedAt", row.updatedAt); put("parserVersion", "android-v1"); put("sourceKind", "manual"); put("reviewState", "confirmed")
                }, buildMap { put("profile", listOf(profileID)); put("documents", listOf(rootID)); storedFileRecordID?.let { put("sourceFile", listOf(it)) } })
                relationships["upload"] = listOf(uploadID)
            }
            // The sourceFile link is rewritten whenever the UI names a source file, changed or
            // not.
            storedFileRecordID?.let { relationships["sourceFile"] = listOf(it) }
            listOf("incomeTax" to "IRPF", "socialSecurity" to "SOCIAL_SECURITY").forEach { (source, code) ->
                if (ui.changed(previousUI, source)) {
                    ui.text(source)?.let {
                        // Line IDs derive from the document identity and concept code, so a
                        // changed amount rewrites the same line record and lines gains no
                        // duplicates. A value that turns blank emits no line mutation, leaving the
                        // earlier record untouched.
                        val lineKey = "android-line:${currentAttributes.text("documentID") ?: row.localID}:$code"
                        val lineRecordID = recordID("payroll.line", lineKey)
                        result += mutation(lineRecordID, "payroll.line", buildJsonObject {
                            put("lineID", lineKey); put("category", "deduction"); put("conceptCode", code)
                            put("label", if (source == "incomeTax") "IRPF" else "Seguridad Social")
                            put("amountMinorUnits", minor(it, currency)); put("ordering", if (source == "incomeTax") 0 else 1)
                        }, mapOf("document" to listOf(rootID)))
                        relationships["lines"] = ((relationships["lines"] ?: emptyList()) + lineRecordID).distinct()
                    }
                }
            }
        }
        // Appended after every stored-file, source, link, upload or line mutation it references.
        result += mutation(rootID, type, JsonObject(attributes), relationships)
        return result
    }

    /**
     * A null previous treats every key as changed. Elements are compared as JSON, so the string
     * "100" and the number 100 differ.
     */
    private fun JsonObject.changed(previous: JsonObject?, key: String) = previous == null || this[key] != previous[key]

    private fun MutableMap<String, JsonElement>.putField(
        current: JsonObject,
        previous: JsonObject?,
        source: String,
        target: String = source,
    ) {
        if (current.changed(previous, source)) {
            this[target] = current[source] ?: JsonNull
        }
    }

    /**
     * A key holding JsonNull is present, so it is not replaced.
     */
    private fun MutableMap<String, JsonElement>.putDefault(key: String, value: String) {
        if (this[key] == null) this[key] = JsonPrimitive(value)
    }

    /**
     * Every mutation built by this mapper passes false as the third constructor argument.
     */
    private fun mutation(
        id: String,
        type: String,
        attributes: JsonObject,
        relationships: Map<String, List<String>>,
    ) = FullAccountReadModelMutation(id, type, false, attributes, relationships)

    // Converts a decimal amount to minor units; zero-decimal currencies keep whole units.
    private fun minor(value: String, currency: String): Long {
        // For example, "12.34" in EUR gives 1234 and "1500" in JPY gives 1500.
        // RoundingMode.UNNECESSARY throws ArithmeticException when there are more decimals than
        // the scale, as with "12.345" in EUR. BigDecimal throws on non-numeric text, and
        // longValueExact throws outside the Long range.
        val dec = BigDecimal(value)
        val scale = if (currency.uppercase() in setOf("JPY", "KRW", "CLP", "VND")) 0 else 2
        return dec.movePointRight(scale).setScale(0, RoundingMode.UNNECESSARY).longValueExact()
    }

    /**
     * Blank strings and JSON null count as absent; an object or array value makes jsonPrimitive
     * throw.
     */
    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
}
