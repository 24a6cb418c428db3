/*
 * Result of a per-person rest calculation; for plans built by the calculator, usedMinutes plus
 * marginMinutes equals availableMinutes.
 */
package com.welvinix.core.domain.tools

data class InflightRestPlan(
    val peopleCount: Int,
    val availableMinutes: Int,
    val gapMinutes: Int,
    val restMinutesPerPerson: Int,
    val marginMinutes: Int,
    val periods: List<InflightRestPeriod>,
) {
    val usedMinutes: Int
        get() = restMinutesPerPerson * peopleCount + gapMinutes * (peopleCount - 1)
}
