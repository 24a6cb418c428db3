/*
 * Wraps another comparator and falls back to the CalendarEvent start instant when that comparator
 * reports a tie.
 */
package com.welvinix.core.data.calendar

import com.welvinix.core.domain.calendar.CalendarEvent

internal class ProfessionalThenStartInstantComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val baseCompare = previous.compare(a, b)
        // Example: two events on the same start date tie in previous, so the earlier startInstant
        // sorts first.
        return if (baseCompare != 0) baseCompare else compareValues((a as CalendarEvent).startInstant, (b as CalendarEvent).startInstant)
    }
}
