/*
 * Picks the event the widget shows. Events whose inclusive end date is before today are dropped,
 * so one ending today still counts, and null comes back when none remain.
 */
@file:JvmName("NextActivityWidgetKt")

package com.welvinix.app

import com.welvinix.core.domain.calendar.CalendarEvent
import java.time.LocalDate

// Earliest event that has not yet ended, ordered by start date, start instant, then id.
fun selectNextActivity(events: List<CalendarEvent>, today: LocalDate): CalendarEvent? {
    return events.asSequence()
        .filter { event -> !event.endDateInclusive.isBefore(today) }
        .minWithOrNull(
            compareBy<CalendarEvent> { it.startDate }
                .thenBy { it.startInstant }
                .thenBy { it.id },
        )
}
