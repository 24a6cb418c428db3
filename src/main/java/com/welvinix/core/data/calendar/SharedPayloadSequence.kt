/*
 * Turns a shared payload string into a sequence of the events CalendarEventMapper.sharedPayload
 * returns.
 */
package com.welvinix.core.data.calendar

import com.welvinix.core.domain.calendar.CalendarEvent

internal val SharedPayloadSequence: (String) -> Sequence<CalendarEvent> = { payload ->
    CalendarEventMapper.sharedPayload(payload).asSequence()
}
