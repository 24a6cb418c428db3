/*
 * Validates a version-4 full account snapshot as it is built, so any instance that exists has
 * passed every check. validate first checks the header fields, then walks each collection against
 * the allowed entity types in the companion object. It then cross-checks record relationships and
 * the decoded private file manifest against the stored-file document records. Any failed check
 * throws IllegalArgumentException through require.
 */
package com.welvinix.core.model.contracts

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

@Serializable
data class AccountSnapshotV4(
    val format: String,
    val schemaVersion: Int,
    val snapshotID: String,
    val ownerUID: String,
    val syncEpoch: String,
    val revision: Long,
    val baseRevision: Long,
    val idempotencyKey: String,
    val sourceInstallationID: String,
    val generatedAt: String,
    val completeInventory: Boolean,
    val collections: FullAccountCollections,
    val privateFileManifest: JsonObject
) {
    /**
     * Because validate runs here, bad input throws during construction, during decoding and during
     * copy(), instead of producing an instance.
     */
    init { validate() }
    // Checks the header, every collection, record references and the private file manifest against each other.
    fun validate() {
        require(format == "mi-progra-account-snapshot" && schemaVersion == 4 && completeInventory)
        listOf(snapshotID, ownerUID, syncEpoch, idempotencyKey, sourceInstallationID).forEach { require(FullSyncRecord.identifier.matches(it)) }
        // baseRevision must be strictly below revision: a revision of 5 allows a base of 0 through
        // 4, and a revision of 1 allows only 0.
        require(FullSyncRecord.timestamp(generatedAt)); require(revision >= 1); require(baseRevision in 0..<revision)
        // Each collection's revision must lie between 0 and the snapshot revision. No record's
        // revision may exceed its collection's revision. The flattened record list then feeds the
        // checks that span collections.
        val records = listOf(collections.profile to PROFILE_TYPES, collections.calendar to CALENDAR_TYPES, collections.logbook to LOGBOOK_TYPES, collections.documents to DOCUMENT_TYPES, collections.payroll to PAYROLL_TYPES, collections.preferences to PREFERENCE_TYPES).flatMap { (q, allowed) -> require(0 <= q.revision && q.revision <= revision && q.records.size <= 100_000); q.records.forEach { require(it.revision <= q.revision); it.validate(allowed) }; q.records }
        // Record IDs must be unique across all collections together, not only within one
        // collection.
        require(collections.profile.records.size==1&&records.size<=100_000&&records.map{it.recordID}.distinct().size==records.size)
        val live=records.filterNot{it.tombstone}; val ids=live.map{it.recordID}.toSet()
        // Only live records count as targets, so a reference to a tombstoned record fails. The
        // relationships of tombstoned records themselves are not checked.
        live.forEach { record -> record.payload?.relationships.orEmpty().values.flatten().forEach { require(it in ids) } }
        val manifest = PrivateFileManifest.decode(privateFileManifest.toString(), ownerUID); require(manifest.epoch == syncEpoch && manifest.revision == revision)
        // Live stored-file records without a fileID are dropped. If two records share a fileID,
        // toMap keeps the last one.
        val stored = collections.documents.records.filter{it.entityType=="document.stored-file"&&!it.tombstone}.mapNotNull{record -> record.payload?.attributes?.get("fileID")?.jsonPrimitive?.content?.let{it to record}}.toMap()
        // If an attribute is absent it reads as null and the equality fails.
        require(stored.keys == manifest.files.map{it.fileID}.toSet()); manifest.files.forEach { file -> file.recordIDs.forEach { require(it in ids) }; val attrs=requireNotNull(stored[file.fileID]?.payload?.attributes); require(attrs["sha256"]?.jsonPrimitive?.content == file.plaintextSHA256 && attrs["byteCount"]?.jsonPrimitive?.longOrNull == file.byteCount && attrs["mimeType"]?.jsonPrimitive?.content == file.mediaType) }
    }
    /**
     * Each set limits the entityType values allowed in one collection, through validate(allowed).
     */
    companion object {
        val PROFILE_TYPES=setOf("profile.crew")
        val CALENDAR_TYPES=setOf("calendar.roster-import","calendar.schedule-revision","calendar.activity","calendar.history","calendar.trash","calendar.hidden")
        val LOGBOOK_TYPES=setOf("logbook.flight","logbook.flight-identifier","logbook.flight-source","logbook.scheduled-timing","logbook.actual-timing","logbook.totals","logbook.crew-member","logbook.mcdu-timing","logbook.audit-entry","logbook.audit-field-change","logbook.signature","logbook.signature-stroke","logbook.signature-point","logbook.endorsement","logbook.ftl-record","logbook.instruction-record","logbook.night-calculation")
        val DOCUMENT_TYPES=setOf("document.stored-file","document.source","document.credential","document.credential-source-link","document.privilege","document.expiry-notice","document.credential-tombstone")
        val PAYROLL_TYPES=setOf("payroll.upload","payroll.document","payroll.line","payroll.salary-table","payroll.salary-profile","payroll.salary-rate")
        val PREFERENCE_TYPES=setOf("settings.operational","settings.privacy","settings.saved-search","settings.filter-criterion","reference.airport","reference.airport-favourite","reference.aircraft","reference.aircraft-profile")
    }
}
