/*
 * Closed date range; both endpoints count as contained, so a start equal to the end covers one
 * day.
 */
package com.welvinix.core.domain.roster

import java.time.LocalDate

data class RosterCoverage(
    val start: LocalDate,
    val endInclusive: LocalDate
) {
    init {
        require(start <= endInclusive)
    }

    operator fun contains(date: LocalDate): Boolean {
        return date <= endInclusive &&
            date >= start
    }
}
