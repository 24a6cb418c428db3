/*
 * Renders the calendar screen from a fixed event list and user role, turning the screen's event
 * taps into calls that carry only the event id.
 */
package com.welvinix.app

import androidx.compose.runtime.Composable
import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.model.UserRole
import com.welvinix.feature.calendar.MiPrograCalendarScreen

internal class CalendarContent(
    private val calendarEvents: List<CalendarEvent>,
    private val role: UserRole,
    private val onOpenCalendarEvent: (String) -> Unit,
    private val onNewCalendarActivity: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Family members get a read-only calendar: no opening or creating events.
        MiPrograCalendarScreen(
            events = calendarEvents,
            role = role,
            onOpenEvent = if (role == UserRole.FAMILY) null else { event -> onOpenCalendarEvent(event.id) },
            onNewEvent = if (role == UserRole.FAMILY) null else onNewCalendarActivity,
        )
    }
}
