/*
 * Uses an event's id string as its lazy list key.
 */
package com.welvinix.feature.calendar

import com.welvinix.core.domain.calendar.CalendarEvent

internal data object EventListEventId : (CalendarEvent) -> String {
    override fun invoke(event: CalendarEvent): String = event.id
}
