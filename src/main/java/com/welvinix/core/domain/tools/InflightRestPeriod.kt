/*
 * One person's rest slot, numbered from 1, with clock minutes and day offsets.
 */
package com.welvinix.core.domain.tools

data class InflightRestPeriod(
    val personNumber: Int,
    val startClockMinutes: Int,
    val startDayOffset: Int,
    val endClockMinutes: Int,
    val endDayOffset: Int,
    val durationMinutes: Int,
)
