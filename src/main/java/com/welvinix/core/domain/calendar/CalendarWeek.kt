package com.welvinix.core.domain.calendar

import java.time.LocalDate

/** Seven days plus a lane assignment per event. */
data class CalendarWeek(
    val start: LocalDate,
    val days: List<CalendarDay>,
    /** Lane per event id. */
    val eventLanes: Map<String, Int> = emptyMap(),
) {
    init {
        // Exactly seven days, the first on start; otherwise construction throws.
        require(days.size == 7)
        require(days.first().date == start)
    }
}
