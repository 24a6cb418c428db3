/*
 * Whatever event the caller passes, invoke sends the event captured at construction to onSelected.
 */
package com.welvinix.feature.calendar

import com.welvinix.core.domain.calendar.CalendarEvent

internal class CalendarSearchResultSelect(
    private val onSelected: (CalendarEvent) -> Unit,
    private val event: CalendarEvent,
) : (CalendarEvent) -> Unit {
    override fun invoke(selected: CalendarEvent) {
        onSelected(event)
    }
}
