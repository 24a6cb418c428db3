/*
 * Picks flight events with a start instant, dated inside the window, whose code normalizes to a
 * commercial flight number, and pairs each with that number.
 */
package com.welvinix.core.domain.calendar

import java.time.Instant
import java.time.ZoneId

object FamilyFlightTracking {
    fun available(
        events: List<CalendarEvent>,
        now: Instant,
        phoneZone: ZoneId,
    ): List<TrackableFlight> {
        // The window uses the phone's local date: on the 15th it spans the 1st through the 16th.
        val today = now.atZone(phoneZone).toLocalDate()
        // Flights from the first of the current month up to and including tomorrow
        val from = today.withDayOfMonth(1)
        val to = today.plusDays(1)
        return events.asSequence()
            .filter { it.kind == CalendarEventKind.FLIGHT && it.startInstant != null }
            .filter { it.startDate >= from && it.startDate <= to }
            .mapNotNull { event -> CommercialFlightNumber.normalize(event.code)?.let { TrackableFlight(event, it) } }
            .distinctBy { it.event.id }
            .sortedWith(compareBy<TrackableFlight>({ it.event.startDate }, { it.event.startInstant }, { it.event.id }))
            .toList()
    }
}
