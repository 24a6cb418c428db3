package com.welvinix.app

import com.welvinix.core.data.calendar.CalendarRepository
import com.welvinix.core.data.local.LocalOnlyMetadataEntity
import com.welvinix.core.data.local.MiPrograDatabase
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class FamilyPublicationCoordinator(
    private val database: MiPrograDatabase,
    private val calendar: CalendarRepository,
    private val account: RecoveryController
) {
    private companion object {
        const val KEY = "family-publication-pending-v1"
    }

    suspend fun enqueueAndFlush() {
        val requestId = familyRequestID("calendar")
        val hideCourseType = database.syncRecordDao().settings()
            ?.payloadJson
            ?.let { payload ->
                runCatching {
                    // Settings may keep these flags under "attributes" or at the top level;
                    // unparsable or missing values leave the flag false.
                    val attributes = Json.parseToJsonElement(payload).jsonObject["attributes"]?.jsonObject
                        ?: Json.parseToJsonElement(payload).jsonObject
                    attributes["hidesCourseType"]?.jsonPrimitive?.booleanOrNull
                        ?: attributes["hideCourseTypeInFamily"]?.jsonPrimitive?.booleanOrNull
                }.getOrNull()
            } == true
        // Publishing throws when no professional base is set, and nothing is queued.
        val body = buildJsonObject {
            put("requestId", requestId)
            put(
                "sharedData",
                buildFamilySharedData(
                    rows = calendar.professionalSnapshot(),
                    baseIATA = requireNotNull(calendar.professionalBaseIATA()) { "family/owner-base-required" },
                    hideCourseType = hideCourseType
                )
            )
        }
        // The fixed key means a newer publication overwrites any still-pending one, so only the
        // latest body is sent.
        database.localOnlyDao().upsert(
            LocalOnlyMetadataEntity(
                KEY,
                "family-publication-pending",
                Instant.now().toString(),
                body.toString()
            )
        )
        flush()
    }

    suspend fun flush() {
        val entity = database.localOnlyDao().metadata(KEY) ?: return
        val body = Json.parseToJsonElement(entity.payloadJson).jsonObject
        val sharedData = body.getValue("sharedData").jsonObject
        // A stored body without owner or revision is rebuilt from current calendar data instead of
        // being sent.
        if ((sharedData["owner"] == null) || (sharedData["revision"] == null)) {
            enqueueAndFlush()
            return
        }
        // If this update throws, the pending entry stays stored and a later flush retries it.
        account.updateFamilyCalendar(
            compatibleFamilyRequestID(body.getValue("requestId").jsonPrimitive.content),
            body.getValue("sharedData").jsonObject
        )
        // Only drop the pending entry if it was not replaced while the update was in flight.
        val current = database.localOnlyDao().metadata(KEY)
        if (current?.payloadJson == entity.payloadJson) {
            database.localOnlyDao().delete(KEY)
        }
    }
}
