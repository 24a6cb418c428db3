/*
 * Turns an event key function into an index-based one for lazy list keys; the index must be in
 * range.
 */
package com.welvinix.feature.calendar

import com.welvinix.core.domain.calendar.CalendarEvent

internal class EventListKey(
    private val key: (CalendarEvent) -> Any,
    private val items: List<CalendarEvent>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
