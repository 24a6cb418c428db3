/*
 * Turns an event-based content-type function into an index-based one by looking up the item at
 * that index, which must be in range.
 */
package com.welvinix.feature.calendar

import com.welvinix.core.domain.calendar.CalendarEvent

internal class EventListContentType(
    private val contentType: (CalendarEvent) -> Any?,
    private val items: List<CalendarEvent>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
