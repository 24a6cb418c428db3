/*
 * Pairs a logical start/end range with a separate visual start/end range.
 */
package com.welvinix.core.domain.calendar

data class CalendarTemporalPlacement(
    val logicalStart: Double,
    val logicalEnd: Double,
    val visualStart: Double,
    val visualEnd: Double,
)
