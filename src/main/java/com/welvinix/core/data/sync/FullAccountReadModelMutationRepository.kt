package com.welvinix.core.data.sync

import com.welvinix.core.data.local.CalendarRecordEntity
import com.welvinix.core.data.local.LogbookRecordEntity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Maps each source calendar record ID to its logbook record ID and skips tombstoned flights.
 * Malformed or non-object payloads and blank IDs are dropped, and a duplicate source ID keeps the
 * last flight.
 */
fun linkedRosterFlightIDs(logbook: Collection<LogbookRecordEntity>): Map<String, String> = logbook
    .filter { !it.tombstone }
    .mapNotNull { flight ->
        val sourceID = flight.payloadJson?.let { payload ->
            runCatching {
                Json.parseToJsonElement(payload).jsonObject["sourceCalendarRecordID"]?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.isNotBlank() }
            }.getOrNull()
        } ?: return@mapNotNull null
        sourceID to flight.recordID
    }
    .toMap()

fun captureCalendarFlight(
    calendar: CalendarRecordEntity,
    linkedLogbookIDs: Map<String, String>,
    existingFlightIDs: Set<String>,
): Boolean {
    val linkedLogbookID = linkedLogbookIDs[calendar.recordID]
    // A live calendar flight that already has a linked logbook record is not captured again.
    if (linkedLogbookID != null && !calendar.tombstone) {
        return false
    }
    // A tombstoned, unlinked flight is captured only if its ID is already in existingFlightIDs.
    return !calendar.tombstone || linkedLogbookID != null || existingFlightIDs.contains(calendar.recordID)
}
