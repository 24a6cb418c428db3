/*
 * Binds one event to a selection callback so it can serve as a no-argument click handler.
 */
package com.welvinix.feature.calendar

import com.welvinix.core.domain.calendar.CalendarEvent

internal class AgendaEventCardSelectAction(
    private val onEventSelected: (CalendarEvent) -> Unit,
    private val event: CalendarEvent,
) : () -> Unit {
    override fun invoke() {
        onEventSelected(event)
    }
}
