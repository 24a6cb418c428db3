/*
 * Converts a legacy account export, given as a JSON tree, into a version-3 account snapshot for
 * the given owner. convert first checks that the export belongs to that owner and has the expected
 * shape. It then turns schedule flights, day and manual events, and logbook rows into sync records
 * through the flight, activity and logbook builders, all timed by the interval and instantOrClock
 * helpers. Records that repeat a type and id are merged or rejected. Parsing problems surface as
 * exceptions rather than partial results, so a caller gets either a complete snapshot or nothing.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV3
import com.welvinix.core.model.contracts.SyncCollection
import com.welvinix.core.model.contracts.SyncRecord
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

object LegacyAccountSnapshotAdapter {
    fun convert(root: JsonObject, owner: String, fallbackDate: String): AccountSnapshotV3 {
        require(owner.isNotBlank())
        // Any owner key that is present must match exactly; a present key whose value is not a
        // non-blank primitive reads as null and so also fails.
        listOf("ownerUid", "accountId", "accountID", "ownerUID")
            .filter { root.containsKey(it) }
            .forEach { if (root.text(it) != owner) throw IllegalArgumentException("Legacy recovery owner mismatch") }
        // A "format" key with any value, even JSON null, marks a non-legacy export; role must be
        // non-blank text, and profile, schedule and logbook must be objects.
        if (root["format"] != null || root.text("role") == null || root["profile"] !is JsonObject ||
            root["schedule"] !is JsonObject || root["logbook"] !is JsonObject
        ) throw UnsupportedRecoveryFormat()
        // Parsing and reprinting normalises the timestamp; this value becomes the updatedAt of
        // every record whose row has none, and a non-ISO instant throws here.
        val now = Instant.parse(root.text("updatedAtClient") ?: fallbackDate).toString()
        val schedule = root.objectAt("schedule")
        // A missing flights array is rejected, whereas a missing or non-object month is tolerated
        // until a numeric day key needs it.
        val flights = schedule["flights"] as? JsonArray ?: throw UnsupportedRecoveryFormat()
        val logs = root.objectAt("logbook")["records"] as? JsonArray ?: throw UnsupportedRecoveryFormat()
        // Caps the input row counts before any per-row work is done.
        require(flights.size <= 20_000 && logs.size <= 20_000)
        val events = mutableListOf<SyncRecord>()
        // Every flight row is kept, with no hidden or tombstoned filter, and a non-object element
        // throws.
        flights.forEach { element ->
            val row = element.jsonObject
            events += record(row, "calendar.flight", flight(row), now)
        }
        // Both maps are required; their field name becomes each record's source, and day keys are
        // visited in string order.
        listOf("dayEvents", "manualEvents").forEach { field ->
            val sections = schedule[field] as? JsonObject ?: throw UnsupportedRecoveryFormat()
            sections.toSortedMap().forEach { (day, value) ->
                val rows = when (value) {
                    is JsonArray -> value
                    is JsonObject -> JsonArray(listOf(value))
                    else -> throw UnsupportedRecoveryFormat()
                }
                rows.forEach { element ->
                    val row = element.jsonObject
                    // Hidden or tombstoned activities are skipped and never reach the conflict
                    // check.
                    if (!row.flag("isHidden") && !row.flag("isTombstoned")) {
                        events += record(row, "calendar.activity", activity(row, day, schedule.objectAt("month")), now, field)
                        // The running list already holds the flights, so this caps flights plus
                        // visible activities together at 20,000.
                        if (events.size > 20_000) {
                            throw IllegalArgumentException("Failed requirement.")
                        }
                    }
                }
            }
        }
        // Logbook rows have no filter; the input cap above is their only limit.
        val logbook = logs.map { element ->
            val row = element.jsonObject
            record(row, "logbook.flight", logbook(row), now)
        }
        // A missing crewName gives an empty display name rather than null.
        val profilePayload = root.objectAt("profile").let {
            JsonObject(mapOf("displayName" to JsonPrimitive(it.text("crewName").orEmpty()), "role" to JsonPrimitive(root.text("role").orEmpty())))
        }
        val settingsPayload = JsonObject(mapOf("calendarTimeZone" to JsonPrimitive("UTC")))
        // Pairing the owner with the whole export makes the digest differ for the same export
        // recovered under another owner.
        val wrapper = JsonObject(
            mapOf(
                "owner" to JsonPrimitive(owner),
                "legacy" to root,
            )
        )
        val sourceIdentity = "legacy:${CanonicalJson.sha256(wrapper)}"
        val sourceHash = "legacy:${CanonicalJson.sha256(wrapper)}"
        // The profile and settings records get an empty row, so their ids fall back to the hash of
        // the reduced payload, which for these types holds only type and source, and their
        // updatedAt is now.
        return AccountSnapshotV3(
            "mi-progra-account-snapshot",
            3,
            sourceIdentity,
            owner,
            1L,
            0L,
            sourceHash,
            "legacy-account-recovery",
            now,
            record(JsonObject(emptyMap()), "profile", profilePayload, now),
            SyncCollection(0L, coalesceRepeatedReferences(events)),
            SyncCollection(0L, coalesceRepeatedReferences(logbook)),
            record(JsonObject(emptyMap()), "settings", settingsPayload, now),
        )
    }

    // Records sharing a type and id must carry the same payload; the most recently updated one is kept.
    private fun coalesceRepeatedReferences(records: List<SyncRecord>): List<SyncRecord> {
        // groupBy keeps the order of first appearance, so output order follows the first record of
        // each type and id pair.
        return records.groupBy { it.entityType to it.recordID }.values.map { group ->
            val first = group.first()
            if (group.any { it.payload != first.payload }) {
                // Collects only the keys whose values differ between members, in sorted order; a
                // key missing in one member compares as null against a present value.
                val keys = group
                    .flatMap { it.payload?.keys.orEmpty() }
                    .distinct()
                    .sorted()
                    .filter { key -> group.map { record -> record.payload?.get(key) }.distinct().size > 1 }
                throw LegacyRecordIdentityConflict(first.entityType, keys)
            }
            // Identical payloads differ at most in updatedAt; on a tie maxBy returns the earliest
            // listed record.
            group.maxBy { Instant.parse(it.updatedAt) }
        }
    }

    /**
     * Builds one sync record; the reduced copy below only feeds the fallback id, while the record
     * itself stores and hashes the full payload.
     */
    private fun record(row: JsonObject, type: String, payload: JsonObject, generated: String, source: String = ""): SyncRecord {
        val safePayload = JsonObject(
            buildMap {
                put("type", JsonPrimitive(type))
                put("source", JsonPrimitive(source))
                // Only identity-like fields enter the reduced copy, and absent keys are skipped
                // rather than stored as null.
                listOf("operationalDate", "flightNumber", "departureIATA", "arrivalIATA", "startDate", "code", "startUTC").forEach { key -> payload[key]?.let { put(key, it) } }
                if (type == "calendar.flight") {
                    payload["endUTC"]?.let { put("endUTC", it) }
                    // A flight row with no activity text is tagged FLIGHT.
                    put("legacyActivity", JsonPrimitive(row.text("activity") ?: "FLIGHT"))
                }
                if (type == "calendar.activity") {
                    listOf("activityType", "endDate", "endUTC").forEach { key -> payload[key]?.let { put(key, it) } }
                    // Local clocks join the identity only when the matching UTC time is absent,
                    // which is the case for local-time activities.
                    if (payload["startUTC"] == null) payload["startLocalClock"]?.let { put("startLocalClock", it) }
                    if (payload["endUTC"] == null) payload["endLocalClock"]?.let { put("endLocalClock", it) }
                    // Raw row text is stored under "legacy:"-prefixed keys, so two activities
                    // differing only in label, from or to get different fallback ids.
                    listOf("label", "from", "to").forEach { key -> row.text(key)?.let { put("legacy:$key", JsonPrimitive(it)) } }
                }
            },
        )
        // A row id wins; otherwise the same type and identity fields always give the same id,
        // which is what lets coalesceRepeatedReferences see duplicates.
        val id = row.text("id") ?: "legacy:$type:${CanonicalJson.sha256(safePayload)}"
        val updated = Instant.parse(row.text("updatedAt") ?: generated).toString()
        return SyncRecord(id, type, 1L, updated, false, CanonicalJson.sha256(payload), payload = payload)
    }

    private fun flight(row: JsonObject): JsonObject {
        // The first non-blank key of date, utcDate and operationalDate is used; a missing date
        // throws IllegalStateException.
        val date = row.text("date", "utcDate", "operationalDate")?.let(LocalDate::parse) ?: error("Missing flight date")
        val route = row.objectAt("route")
        // Nested schedule times take priority over top-level UTC fields, and clock-only fields are
        // used only when both are absent.
        val startValue = row.objectAt("schedule").text("offUTC", "startUtc") ?: row.text("startUtc", "departUtc")
        val endValue = row.objectAt("schedule").text("onUTC", "endUtc") ?: row.text("endUtc", "arriveUtc")
        val timing = interval(date, row.text("endDate"), startValue, endValue, row.text("startUtcTime", "depart", "off"), row.text("endUtcTime", "arrive", "on"))
        return JsonObject(
            buildMap {
                put("operationalDate", JsonPrimitive(date.toString()))
                put("flightNumber", JsonPrimitive(row.text("flightNumber", "code") ?: error("Missing flight number")))
                // Row fields win over the route object; a value missing from both becomes JSON
                // null, because the nullable JsonPrimitive factory yields JsonNull.
                put("departureIATA", JsonPrimitive(row.text("from", "departureIATA") ?: route.text("from")))
                put("arrivalIATA", JsonPrimitive(row.text("to", "arrivalIATA") ?: route.text("to")))
                timing.first?.let { put("startUTC", JsonPrimitive(it.toString())) }
                timing.second?.let { put("endUTC", JsonPrimitive(it.toString())) }
                // A flight with either end unknown is still kept but flagged for later resolution.
                if (timing.first == null || timing.second == null) {
                    put("legacyTimingUnresolved", JsonPrimitive(true))
                }
                // These keys are always written, as JSON null when the row lacks every alias.
                put("aircraft", JsonPrimitive(row.text("aircraftType", "typeCode")))
                put("registration", JsonPrimitive(row.text("registration", "aircraft")))
                put("flightFunction", JsonPrimitive(row.text("flightFunction", "role")))
                put("remarks", JsonPrimitive(row.text("remarks")))
                put("crew", row.crew())
            },
        )
    }

    private fun activity(row: JsonObject, day: String, month: JsonObject): JsonObject {
        // The map key is the fallback start when the row names no start date.
        val rawStart = row.text("startDate", "startDateKey", "localStartDate", "date") ?: day
        // A one- or two-digit key is a day of the month stored alongside the zero-based month.
        val start = if (rawStart.matches(Regex("\\d{1,2}"))) {
            // The stored month is zero-based, so month 0 with key "7" gives the 7th of January of
            // the stored year; a missing year or month throws NoSuchElementException.
            LocalDate.of(month.getValue("year").jsonPrimitive.int, month.getValue("month").jsonPrimitive.int + 1, rawStart.toInt())
        } else LocalDate.parse(rawStart)
        val end = row.text("endDate", "endDateKey")?.let(LocalDate::parse) ?: start
        // A missing end date equals the start, so only an explicit earlier end is rejected.
        require(end >= start)
        // An unknown zone identifier throws from ZoneId.of.
        val zone = row.text("timeZoneIdentifier")?.let(ZoneId::of)
        // Local mode needs all three conditions; in it no UTC times are emitted and a zone label
        // is written instead of a zone id.
        val local = row.text("timeSource") == "local" && zone == null && row.text("startUtc") == null
        val timing = interval(
            start,
            row.text("endDate", "endDateKey"),
            row.text("startUtc"),
            row.text("endUtc"),
            row.text("startTime", "startUtcTime"),
            row.text("endTime", "endUtcTime"),
            zone ?: ZoneOffset.UTC,
        )
        return JsonObject(
            buildMap {
                put("operationalDate", JsonPrimitive(start.toString()))
                put("startDate", JsonPrimitive(start.toString()))
                // End date grows to cover the computed end instant, less one nanosecond so an end
                // exactly at midnight stays on the previous day: start 22:00 and end 02:00 with no
                // end date become an end on the next day, while an end of 24:00 keeps the start
                // day.
                put("endDate", JsonPrimitive(maxOf(end, timing.second?.minusNanos(1)?.atZone(zone ?: ZoneOffset.UTC)?.toLocalDate() ?: end).toString()))
                // Falls back to the generic type "activity" when no type, kind or category is
                // given.
                put("activityType", JsonPrimitive(row.text("type", "kind", "category") ?: "activity"))
                put("code", JsonPrimitive(row.text("code", "label")))
                put("title", JsonPrimitive(row.text("title", "label", "code", "type")))
                put("location", JsonPrimitive(row.text("location", "hotel", "from")))
                put("remarks", JsonPrimitive(row.text("detail")))
                if (!local) {
                    timing.first?.let { put("startUTC", JsonPrimitive(it.toString())) }
                    timing.second?.let { put("endUTC", JsonPrimitive(it.toString())) }
                }
                if (local || timing.first == null || timing.second == null) {
                    put("legacyTimingUnresolved", JsonPrimitive(true))
                }
                // Raw clocks are kept in every mode, so local-time activities can be resolved
                // later.
                put("startLocalClock", JsonPrimitive(row.text("startTime", "startUtcTime")))
                put("endLocalClock", JsonPrimitive(row.text("endTime", "endUtcTime")))
                if (!local) {
                    put("timeZoneIdentifier", JsonPrimitive(row.text("timeZoneIdentifier") ?: "UTC"))
                } else {
                    put("zoneLabel", JsonPrimitive(row.text("timeZoneLabel", "zoneLabel") ?: "LT"))
                }
            },
        )
    }

    private fun logbook(row: JsonObject): JsonObject {
        // The date key order differs from flight(): operationalDate is tried first here.
        val date = row.text("operationalDate", "date", "utcDate")?.let(LocalDate::parse) ?: error("Missing logbook date")
        val route = row.objectAt("route")
        val aircraft = row.objectAt("aircraft")
        val role = row.objectAt("role")
        val actual = row.objectAt("actual")
        val totals = row.objectAt("totals")
        val experience = row.objectAt("experience")
        val fstd = row.objectAt("fstd")
        var previous: Instant? = null
        // Clock-only times that fall before the previous phase are taken to be on the next day.
        val actualTiming = JsonObject(listOf("off", "takeoff", "landing", "on").mapNotNull { phase ->
            val raw = actual.text("${phase}UTC", phase) ?: row.text(phase) ?: return@mapNotNull null
            // A bare clock earlier than the previous phase gains one day: off 23:50 and takeoff
            // 00:05 put takeoff on the next day, but only once, and full ISO instants are never
            // shifted.
            val current = instantOrClock(date, raw).let { if (!raw.contains('T') && previous != null && it < previous!!) it.plusSeconds(86_400) else it }
            // Only a full ISO instant can still be earlier here, and it throws.
            if (previous != null && current < previous!!) throw IllegalArgumentException("Invalid actual time order")
            previous = current
            "${phase}UTC" to JsonPrimitive(current.toString())
        }.toMap())
        val payload = buildMap<String, JsonElement> {
            put("operationalDate", JsonPrimitive(date.toString()))
            put("flightNumber", JsonPrimitive(row.text("flightNumber", "code") ?: error("Missing logbook number")))
            put("departureIATA", JsonPrimitive(route.text("from", "departure") ?: row.text("from", "departureAirport")))
            put("arrivalIATA", JsonPrimitive(route.text("to", "arrival") ?: row.text("to", "arrivalAirport")))
            put("diversionIATA", JsonPrimitive(route.text("diversion") ?: row.text("diversion")))
            put("operatorName", JsonPrimitive(row.text("operator")))
            put("aircraftRegistration", JsonPrimitive(aircraft.text("registration") ?: row.text("registration", "aircraft")))
            listOf("type" to "aircraftTypeCode", "manufacturer" to "aircraftManufacturer", "model" to "aircraftModel", "variant" to "aircraftVariant").forEach { (source, target) ->
                put(target, JsonPrimitive(aircraft.text(source)))
            }
            val roleValue = role.text("position") ?: row.text("role", "pilotFunction")
            // TRI and IV are stored as PIC; the original value is appended to remarks below.
            put("role", JsonPrimitive(if (roleValue in listOf("TRI", "IV")) "PIC" else roleValue))
            put("pilotInCommandName", JsonPrimitive(role.text("pic") ?: row.text("pic")))
            put("flightRules", JsonPrimitive(row.text("flightRules")))
            put("actualTiming", actualTiming)
            put(
                "totals",
                JsonObject(
                    buildMap {
                        // Block, flight and night totals come from minutes or hours fields; absent
                        // values leave their key out.
                        listOf("block", "flight", "night").forEach { key ->
                            totals.minutes("${key}Minutes", "${key}Hours")?.let { put("${key}Minutes", JsonPrimitive(it)) }
                        }
                        listOf("ifr" to "instrument", "instruction" to "instructor", "simulator" to "fstd", "singleEngine" to "singleEngine", "multiEngine" to "multiEngine", "multiPilot" to "multiPilot", "hood" to "hood", "dual" to "dual", "fi" to "fi", "pic" to "pic", "sic" to "sic", "picus" to "picus").forEach { (source, target) ->
                            experience.minutes("${source}Minutes", "${source}Hours")?.let { put("${target}Minutes", JsonPrimitive(it)) }
                        }
                        fstd.minutes("minutes", "hours")?.let { put("fstdMinutes", JsonPrimitive(it)) }
                        // Counts must be non-negative integers; a non-integer primitive throws
                        // from int.
                        listOf("dayTakeoffs" to "takeoffDayCount", "nightTakeoffs" to "takeoffNightCount", "dayLandings" to "landingDayCount", "nightLandings" to "landingNightCount", "approaches" to "approachCount").forEach { (source, target) ->
                            totals[source]?.takeUnless { it == JsonNull }?.jsonPrimitive?.int?.let { count ->
                                require(count >= 0)
                                put(target, JsonPrimitive(count))
                            }
                        }
                    },
                ),
            )
            // A row without status is treated as still awaiting actual times.
            put("state", JsonPrimitive(row.text("status") ?: "pendingActualTimes"))
            put("isSimulator", JsonPrimitive(row.flag("simulator")))
            put("fstdType", JsonPrimitive(fstd.text("type")))
            put("fstdRegistration", JsonPrimitive(fstd.text("registration")))
            put("approachType", JsonPrimitive(row.text("approach")))
            put("crew", row.crew())
            put("remarks", JsonPrimitive(listOfNotNull(row.text("remarks"), roleValue.takeIf { it in listOf("TRI", "IV") }).joinToString("\n")))
            // Each protection or confirmation flag defaults to false when missing or not boolean.
            listOf("areTotalsProtected", "isActualTimingProtected", "isPilotConfirmed", "isVerified", "isSigned").forEach { put(it, JsonPrimitive(row.flag(it))) }
            // Either signal overwrites the isSigned flag written just above.
            if (row.text("status") == "signed" || row.objectAt("signature").text("status") == "active") {
                put("isSigned", JsonPrimitive(true))
            }
            // Endorsements are flattened to text; the raw structure is also kept, filtered, under
            // legacyDetails.
            row["endorsements"]?.let { put("endorsementsText", JsonPrimitive(safeText(it))) }
            // Only the listed sections that exist are copied, each with private-looking keys
            // removed at every depth.
            put(
                "legacyDetails",
                JsonObject(
                    listOf(
                        "schedule", "experience", "instruction", "fstd", "ftl", "compliance",
                        "audit", "revisions", "nightCalculation", "endorsements",
                    ).mapNotNull { key -> row[key]?.let { key to withoutPrivateFiles(it) } }.toMap(),
                ),
            )
        }
        return JsonObject(payload)
    }

    private fun JsonObject.minutes(minuteKey: String, hourKey: String): Long? {
        // A minutes value wins over hours; non-negative whole minutes are required, and a
        // fractional value throws.
        this[minuteKey]?.takeUnless { it == JsonNull }?.let {
            return it.jsonPrimitive.long.also { value -> require(value >= 0) }
        }
        this[hourKey]?.takeUnless { it == JsonNull }?.let {
            // Hours are read exactly as decimals and rounded half-up to minutes: 1.25 gives 75,
            // and 0.01 gives 0.6, rounded to 1.
            return BigDecimal(it.jsonPrimitive.content).also { value -> require(value >= BigDecimal.ZERO) }.multiply(BigDecimal(60)).setScale(0, RoundingMode.HALF_UP).longValueExact()
        }
        return null
    }

    private fun interval(
        date: LocalDate,
        endDate: String?,
        startUtc: String?,
        endUtc: String?,
        startClock: String?,
        endClock: String?,
        zone: ZoneId = ZoneOffset.UTC,
    ): Pair<Instant?, Instant?> {
        // A UTC value wins over a clock for each end; with neither, that end stays null and no
        // order check applies.
        val start = startUtc ?: startClock
        val startInstant = start?.let { instantOrClock(date, it, zone) }
        val end = (endUtc ?: endClock)?.let { value ->
            val base = endDate?.let(LocalDate::parse) ?: date
            instantOrClock(base, value, zone)
        }
        // An end clock without its own date that precedes the start rolls over to the next day.
        val adjusted = if (
            startInstant != null && end != null && endUtc == null && endDate == null &&
            end < startInstant
        ) {
            // Example: start 23:00, end clock 01:00 on the same date becomes 01:00 the next day.
            end.plusSeconds(86_400)
        } else {
            end
        }
        // Explicit UTC ends and explicit end dates are never rolled, so an end before the start
        // throws here.
        if (startInstant != null && adjusted != null && adjusted < startInstant) {
            throw IllegalArgumentException("Invalid calendar interval")
        }
        return startInstant to adjusted
    }

    private fun instantOrClock(
        date: LocalDate,
        raw: String,
        zone: ZoneId = ZoneOffset.UTC,
    ): Instant {
        // Any value containing T is parsed as a full ISO instant and the date and zone are
        // ignored.
        if (raw.contains('T')) return Instant.parse(raw)
        // A trailing Z is dropped, so "08:30Z" and "08:30" read the same clock in the given zone.
        val value = raw.removeSuffix("Z").trim()
        // LocalTime.parse rejects 24:00, so it is mapped to the next day's midnight in the zone.
        if (value == "24:00") return date.plusDays(1).atStartOfDay(zone).toInstant()
        return date.atTime(LocalTime.parse(value)).atZone(zone).toInstant()
    }

    private fun JsonObject.crew(): JsonArray {
        // crewMembers wins over crew even when it is JSON null, and a single value is wrapped into
        // a list.
        val values = when (val value = this["crewMembers"] ?: this["crew"] ?: return JsonArray(emptyList())) {
            is JsonArray -> value
            else -> JsonArray(listOf(value))
        }
        // Primitives give their content, numbers included; objects give displayName or name; JSON
        // null and nameless objects are dropped.
        return JsonArray(values.mapNotNull { (it as? JsonPrimitive)?.contentOrNull ?: (it as? JsonObject)?.text("displayName", "name") }.map(::JsonPrimitive))
    }

    /**
     * Arrays become newline-joined lines with blanks skipped, and objects become text, type and
     * date joined by a middle dot.
     */
    private fun safeText(value: JsonElement): String = when (value) {
        is JsonArray -> value.map { safeText(it) }.filter { it.isNotBlank() }.joinToString("\n")
        is JsonObject -> listOfNotNull(value.text("text", "remarks", "notes"), value.text("type"), value.text("date")).joinToString(" · ")
        else -> (value as? JsonPrimitive)?.contentOrNull.orEmpty()
    }

    // Drops keys that look like attachments, credentials or personal data, at any depth.
    private fun withoutPrivateFiles(value: JsonElement): JsonElement = when (value) {
        is JsonObject -> JsonObject(value.filterKeys { key ->
            val name = key.lowercase().replace(Regex("[^a-z]"), "")
            // Keys are lower-cased and stripped of non-letters before substring matching, so
            // "photo_URL" or "profileName" is dropped too.
            listOf("photo", "attachment", "image", "binary", "file", "signature", "token", "credential", "secret", "payroll", "salary", "family").none(name::contains)
        }.mapValues { withoutPrivateFiles(it.value) })
        is JsonArray -> JsonArray(value.map(::withoutPrivateFiles))
        else -> value
    }

    /**
     * Returns the first alias with non-blank trimmed primitive content; numbers and booleans count
     * as text, while JSON null and nested values are skipped.
     */
    private fun JsonObject.text(vararg keys: String): String? {
        for (key in keys) {
            (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf(String::isNotEmpty)
                ?.let { return it }
        }
        return null
    }

    /**
     * A missing or non-object value gives an empty object, so later lookups on it return null
     * instead of throwing.
     */
    private fun JsonObject.objectAt(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())

    /**
     * True only for a primitive whose content is exactly true, quoted or not; anything else is
     * false.
     */
    private fun JsonObject.flag(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull == true
}
