/*
 * Reads and writes the profile and privacy settings records as JSON payloads, where values sit in
 * a nested "attributes" object when the payload has one and in the root otherwise. Both flows
 * decode on every database emission and fall back to defaults when a record or key is missing. The
 * save methods validate their input, then update the record and the mutation journal in one
 * transaction, bumping the revision and rehashing the payload.
 */
package com.welvinix.app

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import androidx.room.withTransaction
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.sync.CanonicalJson
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

// Returns the nested "attributes" object, or the root object when there is none; null on malformed input.
private fun parseAttributes(source: String): JsonObject? = runCatching {
    // A root that is not an object makes jsonObject throw, and runCatching turns that into null.
    val root = Json.parseToJsonElement(source).jsonObject
    root["attributes"]?.jsonObject ?: root
}.getOrNull()

private fun changeAttributes(root: JsonObject, changes: Map<String, JsonPrimitive>): JsonObject {
    // Right-hand entries win. For example, {"attributes":{"displayName":"A"},"x":1} with
    // displayName "B" gives {"attributes":{"displayName":"B"},"x":1}.
    val attributes = root["attributes"]?.jsonObject ?: return JsonObject(root + changes)
    return JsonObject(root + ("attributes" to JsonObject(attributes + changes)))
}

class SettingsDataRepository(
    private val database: MiPrograDatabase,
    private val account: LocalAccountAccess
) {
    /**
     * A missing record, an unparsable payload or an absent key each yields an empty string.
     */
    val profile: Flow<AndroidProfileSettings> = database.syncRecordDao().observeProfile().map {
        val attributes = it?.payloadJson?.let(::parseAttributes)
        AndroidProfileSettings(
            displayName = attributes?.get("displayName")?.jsonPrimitive?.contentOrNull.orEmpty(),
            baseIATA = attributes?.get("baseIATA")?.jsonPrimitive?.contentOrNull.orEmpty()
        )
    }

    /**
     * New keys are preferred over legacy ones, and non-boolean values fall through. With neither
     * key present, crew names default to hidden and course type to shown.
     */
    val privacy: Flow<AndroidPrivacySettings> = database.syncRecordDao().observeSettings().map {
        val attributes = it?.payloadJson?.let(::parseAttributes)
        AndroidPrivacySettings(
            hidesCrewNames = attributes?.get("hidesCrewNames")?.jsonPrimitive?.booleanOrNull
                ?: attributes?.get("hideCrewInFamily")?.jsonPrimitive?.booleanOrNull ?: true,
            hidesCourseType = attributes?.get("hidesCourseType")?.jsonPrimitive?.booleanOrNull
                ?: attributes?.get("hideCourseTypeInFamily")?.jsonPrimitive?.booleanOrNull ?: false
        )
    }

    suspend fun saveProfile(name: String, baseIATA: String?) = account.withLocalAccount { owner ->
        val cleanName = name.trim().take(120)
        // The name is trimmed and cut to 120 characters first, and a blank name throws
        // IllegalArgumentException.
        require(cleanName.isNotEmpty())
        val cleanBase = baseIATA?.trim()?.uppercase()
        // " mad " becomes "MAD" and passes. An all-blank value becomes empty and throws, while
        // null leaves the stored base untouched.
        require(cleanBase == null || cleanBase.matches(Regex("[A-Z]{3}")))
        database.withTransaction {
            // Checks repeat inside the transaction, so a failed require rolls back before anything
            // is written.
            require(database.fullAccountDao().head(owner) != null)
            val current = requireNotNull(database.syncRecordDao().profile())
            require(!current.tombstone)
            val payload = changeAttributes(
                Json.parseToJsonElement(requireNotNull(current.payloadJson)).jsonObject,
                mapOf("displayName" to JsonPrimitive(cleanName)) +
                    (cleanBase?.let { mapOf("baseIATA" to JsonPrimitive(it)) } ?: emptyMap())
            )
            database.syncRecordDao().upsertProfile(current.copy(
                revision = current.revision + 1,
                updatedAt = Instant.now().toString(),
                contentHash = CanonicalJson.sha256(payload),
                payloadJson = payload.toString()
            ))
            // The journal write shares the transaction, so the record and its pending mutation
            // commit or roll back together.
            LocalAccountMutationJournal(database).upsert(current.recordID, current.entityType, payload)
            Unit
        }
    }

    suspend fun savePrivacy(value: AndroidPrivacySettings) = account.withLocalAccount { owner ->
        database.withTransaction {
            require(database.fullAccountDao().head(owner) != null)
            val current = requireNotNull(database.syncRecordDao().settings())
            require(!current.tombstone)
            val payload = Json.parseToJsonElement(requireNotNull(current.payloadJson)).jsonObject
            // This is the same object changeAttributes writes into, so key detection and the write
            // agree.
            val attributes = payload["attributes"]?.jsonObject ?: payload
            // Keep writing the legacy key only when it is the one already stored
            val crewKey = if (!attributes.containsKey("hideCrewInFamily") || attributes.containsKey("hidesCrewNames")) {
                "hidesCrewNames"
            } else {
                "hideCrewInFamily"
            }
            // Same rule as the crew key: if only the legacy key is stored, it is updated; with
            // neither or both stored, hidesCourseType is written and any legacy value is left as
            // is.
            val courseKey = if (!attributes.containsKey("hideCourseTypeInFamily") || attributes.containsKey("hidesCourseType")) {
                "hidesCourseType"
            } else {
                "hideCourseTypeInFamily"
            }
            val updated = changeAttributes(payload, mapOf(
                crewKey to JsonPrimitive(value.hidesCrewNames),
                courseKey to JsonPrimitive(value.hidesCourseType)
            ))
            // The revision and hash come from the merged payload, so unrelated stored keys are
            // kept.
            database.syncRecordDao().upsertSettings(current.copy(
                revision = current.revision + 1,
                updatedAt = Instant.now().toString(),
                contentHash = CanonicalJson.sha256(updated),
                payloadJson = updated.toString()
            ))
            LocalAccountMutationJournal(database).upsert(current.recordID, current.entityType, updated)
            Unit
        }
    }
}
