/*
 * Pairs a visible count with a hidden count for compact display.
 */
package com.welvinix.core.domain.calendar

data class CalendarCompactDensity(
    val visibleCount: Int,
    val hiddenCount: Int,
)
