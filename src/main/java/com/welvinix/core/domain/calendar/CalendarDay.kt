/*
 * Holds one date, its visible-month flag and that date's events.
 */
package com.welvinix.core.domain.calendar

import java.time.LocalDate

data class CalendarDay(
    val date: LocalDate,
    val isInVisibleMonth: Boolean,
    val events: List<CalendarEvent>,
)
