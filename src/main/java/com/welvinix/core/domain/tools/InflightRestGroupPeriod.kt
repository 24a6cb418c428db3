/*
 * One crew group's rest slot, with clock minutes within a day and day offsets.
 */
package com.welvinix.core.domain.tools

data class InflightRestGroupPeriod(
    val groupNumber: Int,
    val crewCount: Int,
    val startClockMinutes: Int,
    val startDayOffset: Int,
    val endClockMinutes: Int,
    val endDayOffset: Int,
    val durationMinutes: Int,
)
