/*
 * A predicate that accepts only events whose kind is FLIGHT, for use as a list filter.
 */
package com.welvinix.app

import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.domain.calendar.CalendarEventKind

object FlightEventFilter : (CalendarEvent) -> Boolean {
    override fun invoke(it: CalendarEvent): Boolean = it.kind == CalendarEventKind.FLIGHT
}
