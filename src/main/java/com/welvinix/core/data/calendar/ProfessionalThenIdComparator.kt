/*
 * Wraps another comparator and compares CalendarEvent ids only when that comparator reports a tie.
 */
package com.welvinix.core.data.calendar

import com.welvinix.core.domain.calendar.CalendarEvent

internal class ProfessionalThenIdComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val baseCompare = previous.compare(a, b)
        // Example: equal start dates give zero from previous, so ids 3 and 7 order 3 first.
        return if (baseCompare != 0) baseCompare else compareValues((a as CalendarEvent).id, (b as CalendarEvent).id)
    }
}
