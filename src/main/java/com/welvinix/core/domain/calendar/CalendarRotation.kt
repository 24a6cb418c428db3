package com.welvinix.core.domain.calendar

import java.time.LocalDate

data class CalendarRotation(
    val id: String,
    val startDate: LocalDate,
    val endDateInclusive: LocalDate,
    val flights: List<CalendarEvent>,
) {
    /** Distinct destinations other than the first origin, or "Rotation" when there are none. */
    val title: String = run {
        val destinations = flights.mapNotNull { it.destinationIATA }
        // Only the first flight's origin is dropped, so a leg back to base is left out; other
        // repeats are removed by distinct.
        val others = destinations.filter { it != flights.firstOrNull()?.originIATA }
        others.distinct().joinToString(" · ").ifBlank { "Rotation" }
    }
}
