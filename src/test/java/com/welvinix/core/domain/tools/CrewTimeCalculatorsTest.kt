/*
 * Tests the clock and duration parsers, elapsed time across midnight, and the rest planner that
 * splits the available minutes into back-to-back slots, either per person or per cabin group.
 * Every test calls the calculators' entry points directly and turns minute counts back into HH:MM
 * through CrewTimeInput.formatMinutes, so the expected values read as clock times. The last test
 * fixes which error is reported when several inputs are bad at once.
 */
package com.welvinix.core.domain.tools

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

// The TIME and REST tools: clock input, elapsed time and the in-flight rest planner.
class CrewTimeCalculatorsTest {
    @Test
    fun elapsedTimeCrossesMidnight() {
        // 22:00 is 1320 minutes and 06:00 is 360, so the span wraps past midnight: 1440 − 1320 +
        // 360 = 480, and crossesMidnight is set.
        val night = ElapsedTimeCalculator.calculate(CrewTimeInput.clockMinutes("22:00")!!, CrewTimeInput.clockMinutes("06:00")!!)
        assertEquals(480, night.minutes)
        assertTrue(night.crossesMidnight)
        // 08:15 is 495 and 17:40 is 1060, so the difference is 565 minutes, which formats as 09:25
        // with no wrap.
        val day = ElapsedTimeCalculator.calculate(CrewTimeInput.clockMinutes("08:15")!!, CrewTimeInput.clockMinutes("17:40")!!)
        assertEquals("09:25", CrewTimeInput.formatMinutes(day.minutes))
        assertFalse(day.crossesMidnight)
    }

    @Test
    fun clockAndDurationInputLimits() {
        // A clock of 24:00 and a one-digit minute are both rejected, while surrounding spaces and
        // a one-digit hour are accepted: " 7:05 " gives 7 × 60 + 5 = 425.
        assertNull(CrewTimeInput.clockMinutes("24:00"))
        assertNull(CrewTimeInput.clockMinutes("07:5"))
        assertEquals(425, CrewTimeInput.clockMinutes(" 7:05 "))
        // Durations go up to 30:59 (1859 minutes) and 31:00 is refused, and formatMinutes does not
        // wrap at a day, so 1530 reads 25:30.
        assertEquals(30 * 60 + 59, CrewTimeInput.durationMinutes("30:59"))
        assertNull(CrewTimeInput.durationMinutes("31:00"))
        assertEquals("25:30", CrewTimeInput.formatMinutes(1530))
    }

    @Test
    fun pilotRestSlotsRunBackToBackPastMidnight() {
        // Three people share 300 minutes with two 10-minute gaps: (300 − 20) / 3 = 93 each, and 1
        // minute is left as margin. From 23:30 (1410) the first slot ends at 1503, which is 01:03
        // on day offset 1. The next slot starts 10 minutes later.
        val plan = InflightRestCalculator.calculate(3, 300, 10, 23 * 60 + 30)
        assertEquals(93, plan.restMinutesPerPerson)
        assertEquals(1, plan.marginMinutes)
        assertEquals(
            listOf(
                listOf("23:30", 0, "01:03", 1),
                listOf("01:13", 1, "02:46", 1),
                listOf("02:56", 1, "04:29", 1),
            ),
            plan.periods.map {
                listOf(CrewTimeInput.formatMinutes(it.startClockMinutes), it.startDayOffset, CrewTimeInput.formatMinutes(it.endClockMinutes), it.endDayOffset)
            },
        )
    }

    @Test
    fun cabinGroupsShareTheTimeByGroup() {
        // Three groups share 360 minutes with two 15-minute gaps: (360 − 30) / 3 = 110 per group,
        // starting at 01:00 (60). 3 + 2 + 4 gives the 9 crew counted.
        val plan = InflightRestCalculator.calculateGroups(listOf(3, 2, 4), 360, 15, 60)
        assertEquals(110, plan.restMinutesPerGroup)
        assertEquals(9, plan.totalCrewCount)
        assertEquals(
            listOf("01:00-02:50", "03:05-04:55", "05:10-07:00"),
            plan.periods.map { "${CrewTimeInput.formatMinutes(it.startClockMinutes)}-${CrewTimeInput.formatMinutes(it.endClockMinutes)}" },
        )
    }

    @Test
    fun restPlannerRejectsInputsInCheckOrder() {
        // Returns the reason carried by the RestCalculationException that the block must throw.
        fun reason(block: () -> Unit) = assertThrows(RestCalculationException::class.java, block).reason
        // People, gap and start are all invalid here, yet PEOPLE is the one reported.
        assertEquals(RestInputError.PEOPLE, reason { InflightRestCalculator.calculate(0, 0, 500, 2000) })
        // With a valid headcount, 1860 minutes of available time is refused.
        assertEquals(RestInputError.AVAILABLE_TIME, reason { InflightRestCalculator.calculate(2, 1860, 0, 0) })
        assertEquals(RestInputError.GAP, reason { InflightRestCalculator.calculate(2, 60, 121, 0) })
        assertEquals(RestInputError.START_TIME, reason { InflightRestCalculator.calculate(2, 60, 0, 1440) })
        // Two 10-minute gaps use all 20 minutes, leaving nothing to share among three people.
        assertEquals(RestInputError.INSUFFICIENT_TIME, reason { InflightRestCalculator.calculate(3, 20, 10, 0) })
        // A group of one fails the group-size check.
        assertEquals(RestInputError.GROUP_SIZE, reason { InflightRestCalculator.calculateGroups(listOf(3, 1), 60, 0, 0) })
        // Groups of 10 and 11 are reported as PEOPLE, not GROUP_SIZE.
        assertEquals(RestInputError.PEOPLE, reason { InflightRestCalculator.calculateGroups(listOf(10, 11), 60, 0, 0) })
    }
}
