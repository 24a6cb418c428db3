/*
 * Exposes the CalendarEvent id property reference as a plain getter function.
 */
package com.welvinix.core.data.calendar

import com.welvinix.core.domain.calendar.CalendarEvent

internal val EventIdGetter = CalendarEvent::id
