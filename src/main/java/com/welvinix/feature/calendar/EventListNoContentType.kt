/*
 * Gives every event a null content type, so all rows share one type.
 */
package com.welvinix.feature.calendar

import com.welvinix.core.domain.calendar.CalendarEvent

internal data object EventListNoContentType : (CalendarEvent) -> Any? {
    override fun invoke(event: CalendarEvent): Any? = null
}
