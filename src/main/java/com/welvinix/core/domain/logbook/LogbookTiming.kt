/*
 * Holds the four logbook instants and derives block and flight minutes from them. The constructor
 * rejects out-of-order or over-long sets. fromClocks builds one from same-date UTC clock strings,
 * rolling later clocks forward a day as needed so that check passes.
 */
package com.welvinix.core.domain.logbook

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset

data class LogbookTiming(val off: Instant?, val takeoff: Instant?, val landing: Instant?, val on: Instant?) {
    init {
        val times = listOfNotNull(off, takeoff, landing, on)
        // Only non-null times are compared, so a missing takeoff still lets off be checked against
        // landing.
        times.zipWithNext().forEach { (a, b) -> require(a <= b) }
        if (times.isNotEmpty()) require(Duration.between(times.first(), times.last()).seconds <= 36 * 3600L)
    }
    val isComplete: Boolean get() = listOf(off, takeoff, landing, on).all { it != null }
    val blockMinutes: Int? get() = minutes(off, on)
    val flightMinutes: Int? get() = minutes(takeoff, landing)

    companion object {
        // Clocks are in off, takeoff, landing, on order; blank entries become null and leave the
        // rollover reference unchanged. Example: 23:50 then 00:05 becomes 00:05 on the next day.
        fun fromClocks(date: LocalDate, clocks: List<String>): LogbookTiming {
            require(clocks.size == 4)
            var previous: Instant? = null
            val parsed = clocks.map { raw ->
                val text = raw.trim()
                if (text.isEmpty()) null else {
                    require(text.matches(Regex("(?:[01][0-9]|2[0-3]):[0-5][0-9]"))) { "Invalid UTC clock" }
                    var instant = date.atTime(LocalTime.parse(text)).toInstant(ZoneOffset.UTC)
                    // Roll past midnight so each clock is not earlier than the previous one.
                    while (previous?.let { instant < it } == true) instant = instant.plusSeconds(24 * 3600)
                    previous = instant
                    instant
                }
            }
            return LogbookTiming(parsed[0], parsed[1], parsed[2], parsed[3])
        }
        // toMinutes truncates, so 59 seconds counts as zero.
        private fun minutes(a: Instant?, b: Instant?) = if (a == null || b == null) null else Duration.between(a, b).toMinutes().toInt()
    }
}
