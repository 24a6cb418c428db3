/*
 * Keeps events that start from seven days before today through thirty days after today, with both
 * end days included.
 */
package com.welvinix.app

import com.welvinix.core.domain.calendar.CalendarEvent

import java.time.LocalDate

object RecentOrUpcomingEventFilter : (CalendarEvent) -> Boolean {
    override fun invoke(it: CalendarEvent): Boolean =
        !it.startDate.isBefore(LocalDate.now().minusDays(7)) &&
            !it.startDate.isAfter(LocalDate.now().plusDays(30))
}
