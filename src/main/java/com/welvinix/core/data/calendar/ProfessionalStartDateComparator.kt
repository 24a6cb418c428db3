/*
 * Compares items by CalendarEvent start date, and every item passed in must be a CalendarEvent.
 */
package com.welvinix.core.data.calendar

import com.welvinix.core.domain.calendar.CalendarEvent

internal class ProfessionalStartDateComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as CalendarEvent).startDate, (b as CalendarEvent).startDate)
}
