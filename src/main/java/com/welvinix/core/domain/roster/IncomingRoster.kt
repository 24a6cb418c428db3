/*
 * Holds one incoming roster batch, checked against its coverage window.
 */
package com.welvinix.core.domain.roster

import java.time.LocalDate

data class IncomingRoster(
    val revision: RosterRevision,
    val coverage: RosterCoverage,
    val authoritativeDates: Set<LocalDate>,
    val items: List<RosterCalendarItem>
) {
    init {
        require(authoritativeDates.all(coverage::contains))
        // Items may extend past coverage if at least one date lies inside.
        require(items.all { item -> item.operationalDates.any(coverage::contains) })
    }
}
