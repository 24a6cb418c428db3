/*
 * Orders calendar events by ascending start date using compareValues, so a null start date, if one
 * occurs, sorts first.
 */
package com.welvinix.feature.tools

import com.welvinix.core.domain.calendar.CalendarEvent
import kotlin.comparisons.compareValues

internal class StartDateComparator<T> : Comparator<CalendarEvent> {
override fun compare(left: CalendarEvent, right: CalendarEvent): Int = compareValues(left.startDate, right.startDate)
}
