/*
 * Builds calendar events from two sources: the app's own stored records, whose JSON payload may
 * use several alternative key names, and family grants whose payload follows the SharedCalendarV1
 * contract. Each record or shared event is parsed inside runCatching, so a parse error drops only
 * that item, and a shared payload that fails to decode as a whole yields no events. Both list
 * entry points sort with chained comparators; the shared path also keeps only the first event for
 * each key given by EventIdGetter.
 */
package com.welvinix.core.data.calendar

import com.welvinix.core.data.local.CalendarRecordEntity
import com.welvinix.core.data.local.FamilyGrantCacheEntity
import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.domain.calendar.CalendarEventKind
import com.welvinix.core.model.contracts.SharedCalendarV1
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Turns stored calendar records and family grant payloads into calendar events. A record or shared
 * event that cannot be read is left out rather than failing the whole list.
 */
object CalendarEventMapper {
    /**
     * ignoreUnknownKeys lets shared payloads carrying extra fields still decode against the
     * contract instead of failing whole.
     */
    private val sharedJson = Json { ignoreUnknownKeys = true }

    /**
     * Unreadable records become null and are skipped before sorting.
     */
    fun professional(records: List<CalendarRecordEntity>): List<CalendarEvent> = records
        .mapNotNull(::professional)
        .sortedWith(
            ProfessionalThenIdComparator(
                ProfessionalThenStartInstantComparator(ProfessionalStartDateComparator()),
            ),
        )

    /**
     * Tombstoned records and records without a payload give null; so does any exception, for
     * example a malformed instant or date, through getOrNull.
     */
    fun professional(record: CalendarRecordEntity): CalendarEvent? = runCatching {
        if (record.tombstone) return@runCatching null
        val payload = Json.parseToJsonElement(record.payloadJson ?: return@runCatching null).jsonObject
        // Returns the first of the given keys whose value is a non-blank primitive, so a blank
        // "code" falls back to "flightNumber". Objects, arrays and JSON null are treated as
        // missing.
        fun text(vararg names: String): String? = names.firstNotNullOfOrNull { name ->
            (payload[name] as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank)
        }
        val startInstant = text("startUTC")?.let(Instant::parse)
        val endInstant = text("endUTC")?.let(Instant::parse)
        // A start date is required: a payload key, else the record's operational date, else the
        // record is dropped. It also bounds the end, because a UTC end falling before it is
        // ignored and the event ends on its start day.
        val startDate = (text("operationalDate", "startDate", "startLocalDate") ?: record.operationalDate)
            ?.let(LocalDate::parse)
            ?: return@runCatching null
        // Without a stored end date the UTC end decides the last day; an end at midnight belongs
        // to the day before.
        val endDate = text("endDate", "endLocalDate")?.let(LocalDate::parse)
            ?: endInstant?.minusNanos(1)?.atZone(ZoneOffset.UTC)?.toLocalDate()?.takeIf { it >= startDate }
            ?: startDate
        val code = text("code", "flightNumber")
        // The entity type is checked before the activity type, so a flight record is a flight
        // whatever its activity says.
        val kind = kind(record.entityType, text("activityType"), code)
        // The title falls back to the code, then to the kind's name. Crew keeps only non-blank
        // string entries, and the report time is read from the nested scheduledTiming object.
        CalendarEvent(
            id = record.recordID,
            kind = kind,
            title = text("title") ?: code ?: kind.name,
            startDate = startDate,
            endDateInclusive = endDate,
            code = code,
            startInstant = startInstant,
            endInstant = endInstant,
            location = text("location"),
            originIATA = text("departureIATA"),
            destinationIATA = text("arrivalIATA"),
            reportInstant = (payload["scheduledTiming"] as? JsonObject)
                ?.let { (it["reportUTC"] as? JsonPrimitive)?.contentOrNull }
                ?.let(Instant::parse),
            role = text("flightFunction", "role"),
            registration = text("aircraftRegistration"),
            crew = (payload["crew"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank) },
            remarks = text("remarks", "detail"),
        )
    }.getOrNull()

    /**
     * Each step takes a named function object, so filtering, reading and sorting rules live in
     * those types.
     */
    fun shared(grants: List<FamilyGrantCacheEntity>): List<CalendarEvent> = grants
        .filter(SharedStatusFilter)
        .mapNotNull(SharedCalendarJsonGetter)
        .flatMap(SharedPayloadSequence)
        .distinctBy(EventIdGetter)
        .sortedWith(SharedThenIdComparator(SharedThenStartInstantComparator(SharedStartDateComparator())))

    /**
     * A payload that does not decode gives an empty list; an event with an unparsable date or
     * instant is dropped alone. The type matches a kind name ignoring case, otherwise OTHER, and a
     * missing end date means a one-day event.
     */
    fun sharedPayload(json: String): List<CalendarEvent> = runCatching {
        sharedJson.decodeFromString(SharedCalendarV1.serializer(), json).calendar.events.mapNotNull { event ->
            runCatching {
                val startDate = LocalDate.parse(event.date)
                CalendarEvent(
                    id = event.id,
                    kind = CalendarEventKind.entries.firstOrNull { it.name.equals(event.type, ignoreCase = true) }
                        ?: CalendarEventKind.OTHER,
                    title = event.title,
                    startDate = startDate,
                    endDateInclusive = event.endDate?.let(LocalDate::parse) ?: startDate,
                    code = event.code,
                    startInstant = event.startUtc?.let(Instant::parse),
                    endInstant = event.endUtc?.let(Instant::parse),
                    localStartClock = event.startTime,
                    localEndClock = event.endTime,
                    zoneLabel = event.zoneLabel,
                    location = event.location,
                    originIATA = event.from,
                    destinationIATA = event.to,
                )
            }.getOrNull()
        }
    }.getOrDefault(emptyList())

    /**
     * The cases are tried in order. "OFF" with code "VAC" is a vacation and any other "OFF" is
     * leave. Unlisted activity types must match a kind name exactly, case included, otherwise the
     * kind is OTHER.
     */
    private fun kind(entityType: String, activityType: String?, code: String?): CalendarEventKind = when {
        entityType == "calendar.flight" -> CalendarEventKind.FLIGHT
        activityType == "GROUND_TRANSPORT" -> CalendarEventKind.TRANSPORT
        activityType == "OFF" -> if (code == "VAC") CalendarEventKind.VACATION else CalendarEventKind.LEAVE
        activityType == "ABSENCE" -> CalendarEventKind.LEAVE
        activityType == "ADMINISTRATIVE" -> CalendarEventKind.MEETING
        else -> CalendarEventKind.entries.firstOrNull { it.name == activityType } ?: CalendarEventKind.OTHER
    }
}
