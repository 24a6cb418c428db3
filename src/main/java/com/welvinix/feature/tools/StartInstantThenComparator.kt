/*
 * Adds a tie-breaker to an existing event comparator. A nonzero result from previous is returned
 * as it is, and only ties are ordered by start instant.
 */
package com.welvinix.feature.tools

import com.welvinix.core.domain.calendar.CalendarEvent
import kotlin.comparisons.compareValues

internal class StartInstantThenComparator(
    private val previous: Comparator<CalendarEvent>
) : Comparator<CalendarEvent> {
override fun compare(
                    left: CalendarEvent,
                    right: CalendarEvent
                ): Int = previous.compare(left, right).takeIf { it != 0 }
                    ?: compareValues(left.startInstant, right.startInstant)
}
