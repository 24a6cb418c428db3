/*
 * Splits a time window into equal back-to-back rest slots, one per person or one per crew group,
 * with a fixed gap between slots. Each function validates its inputs first and throws
 * RestCalculationException with a RestInputError at the first check that fails. It then floors the
 * slot length and lays the slots out from a start clock time, wrapping past midnight into a day
 * offset. Minutes lost to the floor division are reported as margin and are not spread over the
 * slots.
 */
package com.welvinix.core.domain.tools

object InflightRestCalculator {

    private const val MinutesPerDay = 1440

    fun calculate(
        peopleCount: Int,
        availableMinutes: Int,
        gapMinutes: Int,
        startClockMinutes: Int,
    ): InflightRestPlan {
        if (peopleCount !in 1..20) throw RestCalculationException(RestInputError.PEOPLE)
        if (availableMinutes !in 1..1859) throw RestCalculationException(RestInputError.AVAILABLE_TIME)
        if (gapMinutes !in 0..120) throw RestCalculationException(RestInputError.GAP)
        if (startClockMinutes !in 0..1439) throw RestCalculationException(RestInputError.START_TIME)

        val totalGapMinutes = gapMinutes * (peopleCount - 1)
        // Example: 4 people, 300 minutes and a 10-minute gap give 30 gap minutes and (300 - 30) /
        // 4 = 67 rest each, so the margin is 300 - 268 - 30 = 2.
        val restPerPerson = (availableMinutes - totalGapMinutes) / peopleCount
        // If the gaps use up the window, the division gives zero or a negative number, and that is
        // rejected here.
        if (restPerPerson <= 0) {
            throw RestCalculationException(RestInputError.INSUFFICIENT_TIME)
        }

        // Slot i starts i periods after the start clock, so each slot starts one gap after the
        // previous slot ends.
        val period = restPerPerson + gapMinutes
        val periods = List(peopleCount) { index ->
            val startOffset = index * period
            val startMinutes = startClockMinutes + startOffset
            val endMinutes = startMinutes + restPerPerson

            // Clocks wrap modulo 1440 and the quotient counts the days crossed; for example, a
            // start of 1380 plus 120 rest ends at 1500, which gives end clock 60 on day offset 1.
            InflightRestPeriod(
                personNumber = index + 1,
                startClockMinutes = startMinutes % MinutesPerDay,
                startDayOffset = startMinutes / MinutesPerDay,
                endClockMinutes = endMinutes % MinutesPerDay,
                endDayOffset = endMinutes / MinutesPerDay,
                durationMinutes = restPerPerson,
            )
        }

        return InflightRestPlan(
            peopleCount = peopleCount,
            availableMinutes = availableMinutes,
            gapMinutes = gapMinutes,
            restMinutesPerPerson = restPerPerson,
            marginMinutes = availableMinutes - restPerPerson * peopleCount - totalGapMinutes,
            periods = periods,
        )
    }

    fun calculateGroups(
        crewPerGroup: List<Int>,
        availableMinutes: Int,
        gapMinutes: Int,
        startClockMinutes: Int,
    ): InflightRestGroupPlan {
        // Each group needs at least two crew; more than 10 groups or more than 20 crew in total
        // reuses the PEOPLE error.
        if (crewPerGroup.isEmpty() || crewPerGroup.any { it < 2 }) {
            throw RestCalculationException(RestInputError.GROUP_SIZE)
        }
        if (crewPerGroup.size > 10 || crewPerGroup.sum() > 20) {
            throw RestCalculationException(RestInputError.PEOPLE)
        }
        if (availableMinutes !in 1..1859) throw RestCalculationException(RestInputError.AVAILABLE_TIME)
        if (gapMinutes !in 0..120) throw RestCalculationException(RestInputError.GAP)
        if (startClockMinutes !in 0..1439) throw RestCalculationException(RestInputError.START_TIME)

        // Each group gets a single slot whatever its crewCount, which is only copied into the
        // output.
        val totalGapMinutes = gapMinutes * (crewPerGroup.size - 1)
        val restPerGroup = (availableMinutes - totalGapMinutes) / crewPerGroup.size
        if (restPerGroup <= 0) throw RestCalculationException(RestInputError.INSUFFICIENT_TIME)

        val period = restPerGroup + gapMinutes
        val periods = crewPerGroup.mapIndexed { index, crewCount ->
            val start = startClockMinutes + index * period
            val end = start + restPerGroup
            InflightRestGroupPeriod(
                groupNumber = index + 1,
                crewCount = crewCount,
                startClockMinutes = start % MinutesPerDay,
                startDayOffset = start / MinutesPerDay,
                endClockMinutes = end % MinutesPerDay,
                endDayOffset = end / MinutesPerDay,
                durationMinutes = restPerGroup,
            )
        }

        return InflightRestGroupPlan(
            totalCrewCount = crewPerGroup.sum(),
            gapMinutes = gapMinutes,
            restMinutesPerGroup = restPerGroup,
            marginMinutes = availableMinutes - crewPerGroup.size * restPerGroup - totalGapMinutes,
            periods = periods,
        )
    }
}
