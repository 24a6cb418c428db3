package com.welvinix.app

import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.domain.calendar.CalendarEventKind
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Caps the list at the first 500 events. When hideCourseType is set, training and simulator events
 * are published with a generic type and title, and without code and location. Times, zone and
 * route are still published.
 */
fun buildFamilySharedData(
    events: List<CalendarEvent>,
    ownerBaseIATA: String,
    now: Instant = Instant.now(),
    hideCourseType: Boolean = false,
): JsonObject {
    // The base must be exactly three uppercase ASCII letters. Anything else throws
    // IllegalArgumentException before any output is built.
    require(ownerBaseIATA.matches(Regex("[A-Z]{3}"))) { "family/owner-base-required" }
    // Year and month come from now in UTC, not from the events.
    val zoned = now.atZone(ZoneOffset.UTC)
    val sensitiveKinds = setOf(CalendarEventKind.TRAINING, CalendarEventKind.SIMULATOR)
    val calendarEvents = events.take(500).map { event ->
        val redact = hideCourseType && event.kind in sensitiveKinds
        buildJsonObject {
            put("id", event.id)
            put("date", event.startDate.toString())
            put("endDate", event.endDateInclusive.toString())
            put("type", if (redact) "activity" else event.kind.name.lowercase())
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
        put("owner", buildJsonObject { put("displayName", ""); put("base", ownerBaseIATA) })
        put("calendar", calendar)
        put("revision", digest)
        put("updatedAt", now.toString())
    }
}
