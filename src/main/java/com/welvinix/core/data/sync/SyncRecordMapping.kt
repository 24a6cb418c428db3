/*
 * Converts between the local entities and SyncRecord in both directions. Entities keep the payload
 * as JSON text, and records keep it as a JsonObject. Calendar, logbook and staged rows carry a
 * provenance ID, while profile and settings rows get null for it. Calendar and logbook entities
 * also store an operational date taken from the payload. validateContentHash checks a record's
 * hash against its payload before the record is trusted as consistent.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.data.local.CalendarRecordEntity
import com.welvinix.core.data.local.LogbookRecordEntity
import com.welvinix.core.data.local.ProfileEntity
import com.welvinix.core.data.local.SettingsEntity
import com.welvinix.core.data.local.StagedRecordEntity
import com.welvinix.core.model.contracts.SyncRecord
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Sync JSON writes default values, so an envelope's version and algorithm always reach the
 * reader, and rejects unknown keys.
 */
val syncJson: Json = Json { encodeDefaults = true }

/**
 * Every writer hashes the canonical payload, and a tombstone the canonical empty object.
 */
fun validateContentHash(record: SyncRecord) {
    // The expected hash depends only on whether payload is null, not on the tombstone flag. A
    // record with payload null is compared against tombstoneHash, and any other record against the
    // SHA-256 of its canonical payload.
    val expected = record.payload?.let { CanonicalJson.sha256(it) } ?: CanonicalJson.tombstoneHash
    // A mismatch throws IllegalArgumentException.
    require(record.contentHash == expected) { "Record content hash does not match its payload" }
}

/**
 * Throws if the text is not valid JSON, or if it is JSON but not an object, for example an array.
 */
fun String.toJsonObject(): JsonObject = Json.parseToJsonElement(this).jsonObject

/**
 * The SyncRecord arguments are positional and put contentHash before deletedAt, while the entity
 * constructors below take deletedAt first. Swapping either order compiles whenever both fields are
 * strings.
 */
fun CalendarRecordEntity.toSyncRecord(): SyncRecord =
    SyncRecord(recordID, entityType, revision, updatedAt, tombstone, contentHash, deletedAt, provenanceID, payloadJson?.toJsonObject())

fun LogbookRecordEntity.toSyncRecord(): SyncRecord =
    SyncRecord(recordID, entityType, revision, updatedAt, tombstone, contentHash, deletedAt, provenanceID, payloadJson?.toJsonObject())

/**
 * Profile rows have no provenance, so the record gets null in that slot.
 */
fun ProfileEntity.toSyncRecord(): SyncRecord =
    SyncRecord(recordID, entityType, revision, updatedAt, tombstone, contentHash, deletedAt, null, payloadJson?.toJsonObject())

fun SettingsEntity.toSyncRecord(): SyncRecord =
    SyncRecord(recordID, entityType, revision, updatedAt, tombstone, contentHash, deletedAt, null, payloadJson?.toJsonObject())

fun StagedRecordEntity.toSyncRecord(): SyncRecord =
    SyncRecord(recordID, entityType, revision, updatedAt, tombstone, contentHash, deletedAt, provenanceID, payloadJson?.toJsonObject())

/**
 * The operational date is read from the payload, so a tombstone has none.
 */
fun SyncRecord.toCalendarEntity(): CalendarRecordEntity =
    CalendarRecordEntity(recordID, entityType, revision, updatedAt, tombstone, deletedAt, contentHash, provenanceID, operationalDate(), payload?.toString())

/**
 * payload?.toString() writes the JsonObject back as compact JSON text, and a null payload stays a
 * null column.
 */
fun SyncRecord.toLogbookEntity(): LogbookRecordEntity =
    LogbookRecordEntity(recordID, entityType, revision, updatedAt, tombstone, deletedAt, contentHash, provenanceID, operationalDate(), payload?.toString())

fun SyncRecord.toProfileEntity(): ProfileEntity =
    ProfileEntity(recordID, entityType, revision, updatedAt, tombstone, deletedAt, contentHash, payload?.toString())

fun SyncRecord.toSettingsEntity(): SettingsEntity =
    SettingsEntity(recordID, entityType, revision, updatedAt, tombstone, deletedAt, contentHash, payload?.toString())

/**
 * batchID comes first and groups the staged rows; it is not part of SyncRecord.
 */
fun SyncRecord.toStagedEntity(batchID: String): StagedRecordEntity =
    StagedRecordEntity(batchID, recordID, entityType, revision, updatedAt, tombstone, deletedAt, contentHash, provenanceID, payload?.toString())

/**
 * A missing key or a JSON null gives null, and a number such as 5 gives "5". An object or array
 * under this key throws, because jsonPrimitive accepts only primitives.
 */
private fun SyncRecord.operationalDate(): String? = payload?.get("operationalDate")?.jsonPrimitive?.contentOrNull
