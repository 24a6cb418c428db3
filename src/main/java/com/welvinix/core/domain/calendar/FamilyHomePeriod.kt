/*
 * One home stretch with both dates inclusive, and an optional return time.
 */
package com.welvinix.core.domain.calendar

import java.time.LocalDate

data class FamilyHomePeriod(
    val start: LocalDate,
    val endInclusive: LocalDate,
    val reason: String,
    val returnClock: String? = null,
)
