/*
 * Describes one calendar entry spanning whole dates, with optional times, route, crew and notes,
 * and rejects inconsistent values on construction.
 */
package com.welvinix.core.domain.calendar

import java.time.Instant
import java.time.LocalDate

data class CalendarEvent(
    val id: String,
    val kind: CalendarEventKind,
    val title: String,
    val startDate: LocalDate,
    val endDateInclusive: LocalDate = startDate,
    val code: String? = null,
    val startInstant: Instant? = null,
    val endInstant: Instant? = null,
    val localStartClock: String? = null,
    val localEndClock: String? = null,
    val zoneLabel: String? = null,
    val location: String? = null,
    val originIATA: String? = null,
    val destinationIATA: String? = null,
    val reportInstant: Instant? = null,
    val role: String? = null,
    val aircraft: String? = null,
    val registration: String? = null,
    val crew: List<String> = emptyList(),
    val remarks: String? = null,
) {
    /**
     * Construction throws IllegalArgumentException when id or title is blank, the dates are
     * reversed, or both instants are present but out of order.
     */
    init {
        require(id.isNotBlank())
        require(title.isNotBlank())
        require(startDate <= endDateInclusive)
        if (startInstant != null && endInstant != null) {
            // Equal instants also fail, so a timed event always has positive length.
            require(startInstant < endInstant)
        }
    }

    val isMultiDay: Boolean get() = startDate != endDateInclusive

    /**
     * Inclusive on both ends: an event from Monday to Wednesday occurs on Monday, Tuesday and
     * Wednesday.
     */
    fun occursOn(date: LocalDate): Boolean =
        date >= startDate && date <= endDateInclusive
}
