/*
 * Result of a grouped rest calculation: shared timing values and one period per group.
 */
package com.welvinix.core.domain.tools

data class InflightRestGroupPlan(
    val totalCrewCount: Int,
    val gapMinutes: Int,
    val restMinutesPerGroup: Int,
    val marginMinutes: Int,
    val periods: List<InflightRestGroupPeriod>,
)
