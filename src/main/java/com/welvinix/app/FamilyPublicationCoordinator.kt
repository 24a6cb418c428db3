/*
 * Builds a family-visible calendar snapshot from the professional calendar, stores it as a single
 * pending entry in local metadata, then sends it through the account controller. enqueueAndFlush
 * always writes a fresh payload before calling flush, while flush alone retries whatever payload
 * is stored, so a failed send leaves the entry for the next call. Stored payloads missing the
 * owner or revision fields are rebuilt rather than sent. buildFamilySharedData is the pure step
 * that selects, redacts and hashes the events.
 */
package com.welvinix.app

import com.welvinix.core.data.calendar.CalendarRepository
import com.welvinix.core.data.local.LocalOnlyMetadataEntity
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.domain.calendar.CalendarEventKind
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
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
        /**
         * The key is fixed, so at most one publication is pending, and each enqueue overwrites any
         * unsent one.
         */
        const val KEY = "family-publication-pending-v1"
    }

    suspend fun enqueueAndFlush() {
        val requestId = familyRequestID("calendar")
        val hideCourseType = calendar.familyHidesCourseType()
        val body = buildJsonObject {
            put("requestId", requestId)
            put(
                "sharedData",
                buildFamilySharedData(
                    events = calendar.professionalSnapshot(),
                    ownerBaseIATA = requireNotNull(calendar.professionalBaseIATA()) { "family/owner-base-required" },
                    hideCourseType = hideCourseType
                )
            )
        }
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
        // A stored payload lacking owner or revision is replaced by rebuilding from the current
        // calendar; the rebuilt payload always has both fields, so this recursion runs only once.
        if ((sharedData["owner"] == null) || (sharedData["revision"] == null)) {
            enqueueAndFlush()
            return
        }
        // If the update throws, the delete below is skipped and the entry stays pending for a
        // later flush.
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

/**
 * Caps the list at the 500 events nearest today, kept in their given order. When hideCourseType
 * is set, training and simulator events are published with a generic type and title, and without
 * code and location. Times, zone and route are still published.
 */
fun buildFamilySharedData(
    events: List<CalendarEvent>,
    ownerBaseIATA: String,
    now: Instant = Instant.now(),
    hideCourseType: Boolean = false,
): JsonObject {
    // The base must be exactly three uppercase ASCII letters, so "abc" or "ABCD" throws
    // IllegalArgumentException.
    require(ownerBaseIATA.matches(Regex("[A-Z]{3}"))) { "family/owner-base-required" }
    val zoned = now.atZone(ZoneOffset.UTC)
    val sensitiveKinds = setOf(CalendarEventKind.TRAINING, CalendarEventKind.SIMULATOR)
    val today = zoned.toLocalDate()
    // Events are ranked by absolute day distance from today in UTC, then put back in input order,
    // and stable sorting keeps earlier events on ties. With a cap of 2 and today the 10th, events
    // on the 1st, 12th and 30th of that month (distances 9, 2 and 20) would keep the 1st and the
    // 12th.
    val nearest = events.withIndex()
        .sortedBy { Math.abs(ChronoUnit.DAYS.between(today, it.value.startDate)) }
        .take(500)
        .sortedBy { it.index }
        .map { it.value }
    val calendarEvents = nearest.map { event ->
        val redact = hideCourseType && event.kind in sensitiveKinds
        buildJsonObject {
            put("id", event.id)
            put("date", event.startDate.toString())
            put("endDate", event.endDateInclusive.toString())
            put("type", if (redact) "activity" else event.kind.name.lowercase())
            // When not redacted and without a non-blank code, the title falls back to the
            // uppercase kind name, so a TRAINING event with no code gets type "training" and title
            // "TRAINING".
            put("title", if (redact) "Actividad" else event.code?.takeIf(String::isNotBlank) ?: event.kind.name)
            if (!redact) event.code?.let { put("code", it) }
            event.startInstant?.let { put("startUtc", it.toString()) }
            event.endInstant?.let { put("endUtc", it.toString()) }
            event.localStartClock?.let { put("startTime", it) }
            event.localEndClock?.let { put("endTime", it) }
            event.zoneLabel?.let { put("zoneLabel", it) }
            event.originIATA?.let { put("from", it) }
            event.destinationIATA?.let { put("to", it) }
            if (!redact) event.location?.let { put("location", it) }
        }
    }
    val calendar = buildJsonObject {
        // Year and month come from now in UTC, not from the events, so a June now gives month 5.
        put("year", zoned.year)
        // Month is zero-based in the shared format.
        put("month", zoned.monthValue - 1)
        put("events", JsonArray(calendarEvents))
    }
    // Revision is the hex SHA-256 of the owner base and the calendar payload.
    val digest = MessageDigest.getInstance("SHA-256")
        .digest("$ownerBaseIATA\n$calendar".toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { "%02x".format(it) }
    return buildJsonObject {
        put("schemaVersion", 2)
        // The display name is always sent empty, so only the base identifies the owner.
        put("owner", buildJsonObject { put("displayName", ""); put("base", ownerBaseIATA) })
        put("calendar", calendar)
        // updatedAt is outside the hash, so unchanged events, base and month give the same
        // revision.
        put("revision", digest)
        put("updatedAt", now.toString())
    }
}
