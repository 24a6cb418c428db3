/*
 * Checks the FTL calculators against fixed worked cases, with times given in UTC and Madrid as the
 * reference zone. Local time is therefore UTC plus two hours. Most checks read status, observed
 * minutes and limit minutes through the figures helper. Others read the missingFields names a
 * calculator returns when an input is absent or a condition fails. The split-duty and discretion
 * cases reuse the basic limits of the first test as their starting figures. The last test pins
 * CrewFTLReferenceTables to the values the calculators return.
 */
package com.welvinix.core.domain.tools

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

// The FTL calculators with the samples of the crew-tools gap list (Madrid is UTC+2 in July).
class CrewFTLCalculatorsTest {
    private val madrid = "Europe/Madrid"
    /**
     * Turns "2025-07-01 06:00" into the instant 2025-07-01T06:00:00Z.
     */
    private fun utc(text: String): Instant = Instant.parse("${text.replace(' ', 'T')}:00Z")
    /**
     * Builds a basic input in Madrid time with acclimatisation state D unless another is given; a
     * null lastOn leaves the end of duty unknown.
     */
    private fun basic(report: String, lastOn: String?, sectors: Int, state: FTLAcclimatisation = FTLAcclimatisation.D) =
        FTLBasicInput(utc(report), lastOn?.let(::utc), madrid, sectors, state)
    /**
     * Bundles the three figures most assertions compare.
     */
    private fun FTLRuleResult.figures() = Triple(status, observedMinutes, limitMinutes)

    @Test
    fun basicLimitByLocalReferenceTimeAndSectors() {
        // 06:00 to 17:30 UTC is 690 minutes of duty starting at 08:00 local; two sectors give a
        // limit of 780, so it is within.
        val result = CrewFTLBasicFDP.evaluate(basic("2025-07-01 06:00", "2025-07-01 17:30", 2))
        assertEquals(Triple(FTLRuleStatus.WITHIN_CALCULATED_LIMIT, 690L, 780), result.figures())
        // Four sectors on the same start give 720, the third entry of the first basic row checked
        // in the last test.
        assertEquals(720, CrewFTLBasicFDP.evaluate(basic("2025-07-01 06:00", "2025-07-01 17:30", 4)).limitMinutes)
        // 05:20 uses the 05:15 row; 01:00 falls in the 17:00-04:59 row.
        assertEquals(735, CrewFTLBasicFDP.limitMinutes(320, 1, FTLAcclimatisation.D))
        assertEquals(660, CrewFTLBasicFDP.limitMinutes(60, 2, FTLAcclimatisation.B))
        // Eleven sectors is beyond the table, so no limit is returned.
        assertNull(CrewFTLBasicFDP.limitMinutes(600, 11, FTLAcclimatisation.D))
    }

    @Test
    fun unknownStateUsesTheFixedRowUpToEightSectors() {
        // State X with no zone still gets a limit: three sectors give 630, below the 690 minutes
        // observed.
        val x = CrewFTLBasicFDP.evaluate(FTLBasicInput(utc("2025-07-01 06:00"), utc("2025-07-01 17:30"), null, 3, FTLAcclimatisation.X))
        assertEquals(Triple(FTLRuleStatus.EXCEEDS_CALCULATED_LIMIT, 690L, 630), x.figures())
        // Nine sectors is past what the fixed row covers, so the result is not evaluated.
        val nine = CrewFTLBasicFDP.evaluate(FTLBasicInput(utc("2025-07-01 06:00"), utc("2025-07-01 17:30"), null, 9, FTLAcclimatisation.X))
        assertEquals(FTLRuleStatus.NOT_EVALUATED, nine.status)
    }

    @Test
    fun basicReportsMissingAndInvalidData() {
        // With no lastOn, status is MISSING_DATA and the missing field is named.
        val missing = CrewFTLBasicFDP.evaluate(basic("2025-07-01 06:00", null, 2))
        assertEquals(FTLRuleStatus.MISSING_DATA, missing.status)
        assertEquals(listOf("lastOnUTC"), missing.missingFields)
        assertEquals(
            listOf("referenceTimeZoneIdentifier"),
            CrewFTLBasicFDP.evaluate(basic("2025-07-01 06:00", "2025-07-01 17:30", 2).copy(referenceTimeZoneIdentifier = null)).missingFields,
        )
        // A lastOn earlier than the report fails the chronology check.
        assertEquals(listOf("validChronologyAndSectors"), CrewFTLBasicFDP.evaluate(basic("2025-07-01 06:00", "2025-07-01 05:00", 2)).missingFields)
        // Duty is rounded up to whole minutes.
        val input = basic("2025-07-01 06:00", "2025-07-01 06:10", 2).copy(lastOnUTC = utc("2025-07-01 06:10").plusSeconds(1))
        assertEquals(11L, CrewFTLBasicFDP.evaluate(input).observedMinutes)
    }

    @Test
    fun plannedExtensionTableConditionsAndWocl() {
        // The two true flags stay fixed; previous and combined are the conditions the cases vary.
        fun planned(b: FTLBasicInput, previous: Int = 0, combined: Boolean? = false) =
            CrewFTLPlannedExtension.evaluate(FTLPlannedExtensionInput(b, true, true, previous, combined))
        // 06:00 to 19:30 is 810 minutes against an extended limit of 840 at two sectors and 810 at
        // three.
        assertEquals(Triple(FTLRuleStatus.WITHIN_CALCULATED_LIMIT, 810L, 840), planned(basic("2025-07-01 06:00", "2025-07-01 19:30", 2)).figures())
        assertEquals(810, planned(basic("2025-07-01 06:00", "2025-07-01 19:30", 3)).limitMinutes)
        // 15:00 to 03:30 local touches 90 minutes of the WOCL, which still allows 4 sectors.
        assertEquals(Triple(FTLRuleStatus.WITHIN_CALCULATED_LIMIT, 750L, 750), planned(basic("2025-07-01 13:00", "2025-07-02 01:30", 3)).figures())
        // More than two hours of WOCL allows 2 sectors.
        assertEquals(listOf("woclSectorCap"), planned(basic("2025-07-01 14:00", "2025-07-02 02:30", 3)).missingFields)
        // previous = 2 breaks the extension conditions, as does combined = true on the next line.
        assertEquals(listOf("plannedExtensionConditions"), planned(basic("2025-07-01 06:00", "2025-07-01 19:30", 2), previous = 2).missingFields)
        assertEquals(listOf("plannedExtensionConditions"), planned(basic("2025-07-01 06:00", "2025-07-01 19:30", 2), combined = true).missingFields)
        // An unknown combined answer counts as missing data rather than a failed condition.
        assertEquals(FTLRuleStatus.MISSING_DATA, planned(basic("2025-07-01 06:00", "2025-07-01 19:30", 2), combined = null).status)
        // 06:00-06:14 local has no extended limit.
        assertEquals(listOf("plannedTableNotApplicable"), planned(basic("2025-07-01 04:05", "2025-07-01 10:00", 2)).missingFields)
    }

    @Test
    fun inflightRestPilotsAndCabinCrew() {
        // Duty runs 06:00 to 23:00, 1020 minutes, with a class 1 facility; sectors, following rest
        // and the landing figure are the values varied.
        fun pilots(sectors: Int, following: Int = 1200, landing: Int = 150) = CrewFTLInflightRest.evaluate(
            FTLInflightRestInput(
                utc("2025-07-01 06:00"), utc("2025-07-01 23:00"), sectors, FTLCrewKind.PILOT, 3, FTLRestFacility.CLASS_1,
                true, 120, landing, 600, following, null,
            )
        )
        // One sector allows 1020 minutes, so exactly 1020 is within; three sectors lower the limit
        // to 960.
        assertEquals(Triple(FTLRuleStatus.WITHIN_CALCULATED_LIMIT, 1020L, 1020), pilots(1).figures())
        assertEquals(Triple(FTLRuleStatus.EXCEEDS_CALCULATED_LIMIT, 1020L, 960), pilots(3).figures())
        // Following rest of 900 instead of 1200 is too short, and a landing figure of 100 instead
        // of 150 fails the crew rest check.
        assertEquals(listOf("followingRestTooShort"), pilots(1, following = 900).missingFields)
        assertEquals(listOf("crewRestOrComplement"), pilots(1, landing = 100).missingFields)
        // Cabin duty from 06:00 to 21:30 is 930 minutes against 1020 with a class 2 facility.
        val cabin = CrewFTLInflightRest.evaluate(
            FTLInflightRestInput(
                utc("2025-07-01 06:00"), utc("2025-07-01 21:30"), 2, FTLCrewKind.CABIN_CREW, null, FTLRestFacility.CLASS_2,
                true, 160, null, null, 1000, true,
            )
        )
        assertEquals(Triple(FTLRuleStatus.WITHIN_CALCULATED_LIMIT, 930L, 1020), cabin.figures())
        // A class 2 facility at 905 needs 140 minutes of rest; class 3 at 1000 gives no value, and
        // pilotLimitMinutes has none for class 3 either.
        assertEquals(140, CrewFTLInflightRest.cabinMinimumRestMinutes(905, FTLRestFacility.CLASS_2))
        assertNull(CrewFTLInflightRest.cabinMinimumRestMinutes(1000, FTLRestFacility.CLASS_3))
        assertNull(CrewFTLInflightRest.pilotLimitMinutes(3, FTLRestFacility.CLASS_3, 600, 1))
    }

    @Test
    fun splitDutyAddsHalfTheGroundRest() {
        // Ground rest is the second argument; the four flags stay fixed.
        fun split(b: FTLBasicInput, ground: Int) = CrewFTLSplitDuty.evaluate(FTLSplitDutyInput(b, ground, true, true, false, false))
        // 780 minutes of duty at two sectors: basic 780 plus half of 240, which is 120, gives 900.
        assertEquals(Triple(FTLRuleStatus.WITHIN_CALCULATED_LIMIT, 780L, 900), split(basic("2025-07-01 06:00", "2025-07-01 19:00", 2), 240).figures())
        // Four sectors give basic 720 plus half of 300, which is 150, so the limit of 870 is below
        // the 900 observed.
        assertEquals(Triple(FTLRuleStatus.EXCEEDS_CALCULATED_LIMIT, 900L, 870), split(basic("2025-07-01 06:00", "2025-07-01 21:00", 4), 300).figures())
        // 170 minutes of ground rest fails the split-duty conditions.
        assertEquals(listOf("splitDutyConditions"), split(basic("2025-07-01 06:00", "2025-07-01 19:00", 2), 170).missingFields)
        // With lastOn missing, the result still carries the split-duty reference.
        assertEquals(CrewFTLSplitDuty.REFERENCE, split(basic("2025-07-01 06:00", null, 2), 240).reference)
    }

    @Test
    fun commanderDiscretionAdvice() {
        // Only the lastOn time and the augmented flag vary between cases.
        fun discretion(lastOn: String, augmented: Boolean? = false) = CrewFTLCommanderDiscretion.assess(
            FTLDiscretionInput(basic("2025-07-01 06:00", lastOn, 2), augmented, true, true, true, true, false, 720, 0)
        )
        // 06:00 to 20:00 is 840 minutes, above the basic 780 and under the 900 ceiling, which sits
        // 120 minutes higher, so only the commander's assessment applies.
        val advice = discretion("2025-07-01 20:00")
        assertEquals(FTLDiscretionStatus.COMMANDER_ASSESSMENT_ONLY, advice.status)
        assertEquals(Triple(840L, 780, 900), Triple(advice.observedFDPMinutes, advice.basicLimitMinutes, advice.discretionCeilingMinutes))
        assertTrue(advice.reportToOperationsIfUsed)
        assertFalse(advice.operatorCopyToAuthorityIfUsed)
        // 21:30 gives 930 minutes, past the 900 ceiling, so discretion is not applicable unless
        // augmented is true; 18:00 gives 720, within basic, so it is not needed.
        assertEquals(FTLDiscretionStatus.NOT_APPLICABLE, discretion("2025-07-01 21:30").status)
        assertEquals(FTLDiscretionStatus.COMMANDER_ASSESSMENT_ONLY, discretion("2025-07-01 21:30", augmented = true).status)
        assertEquals(FTLDiscretionStatus.NOT_NEEDED, discretion("2025-07-01 18:00").status)
        // An unknown augmented flag makes the advice incomplete.
        assertEquals(FTLDiscretionStatus.INCOMPLETE, discretion("2025-07-01 20:00", augmented = null).status)
    }

    @Test
    fun cumulativeWindows() {
        // 95 hours is 5700 minutes against 6000 over 28 days.
        val flight = CrewFTLCumulative.evaluate(95 * 60, FTLCumulativeWindow.FLIGHT_28_DAYS, true)
        assertEquals(Triple(FTLRuleStatus.WITHIN_CALCULATED_LIMIT, 5700L, 6000), flight.figures())
        // 61 hours is 3660 minutes, 60 over the 3600 seven-day duty limit.
        val duty = CrewFTLCumulative.evaluate(61 * 60, FTLCumulativeWindow.DUTY_7_DAYS, true)
        assertEquals(Triple(FTLRuleStatus.EXCEEDS_CALCULATED_LIMIT, 3660L, 3600), duty.figures())
        assertEquals("MO-A 7.1.6 · p. 7-15 · R09 RT17", duty.reference)
        assertEquals(FTLRuleStatus.WITHIN_CALCULATED_LIMIT, CrewFTLCumulative.evaluate(1800 * 60, FTLCumulativeWindow.DUTY_ANNUAL, true).status)
        // Without complete history the window is not evaluated and completeHistory is named.
        assertEquals(listOf("completeHistory"), CrewFTLCumulative.evaluate(95 * 60, FTLCumulativeWindow.FLIGHT_28_DAYS, false).missingFields)
    }

    @Test
    fun delayedReportingFigures() {
        // The helper takes original report, notice, actual report and lastOn, while the input
        // takes the actual report before the notice.
        fun delayed(original: String, notice: String, actual: String, lastOn: String) = CrewFTLDelayedReport.evaluate(
            FTLDelayedReportInput(utc(original), utc(actual), utc(notice), utc(lastOn), madrid, 2, FTLAcclimatisation.D, true, true)
        )
        // The report moves from 06:00 to 09:00 with notice at 04:45. Duty counts 540 minutes from
        // 09:00 to 18:00 against 780, yet the status stays not evaluated because the operator
        // procedure is unverified.
        val short = delayed("2025-07-01 06:00", "2025-07-01 04:45", "2025-07-01 09:00", "2025-07-01 18:00")
        assertEquals(Triple(FTLRuleStatus.NOT_EVALUATED, 540L, 780), short.figures())
        assertEquals(listOf("operatorProcedureUnverified"), short.missingFields)
        // A delay of 4 hours or more takes the lower of the two limits.
        assertEquals(
            Triple(FTLRuleStatus.NOT_EVALUATED, 480L, 750),
            delayed("2025-07-01 04:00", "2025-07-01 02:45", "2025-07-01 12:00", "2025-07-01 20:00").figures(),
        )
        // Notice at 05:30, only 30 minutes before the 06:00 report, fails the timing check.
        assertEquals(listOf("delayedReportTiming"), delayed("2025-07-01 06:00", "2025-07-01 05:30", "2025-07-01 09:00", "2025-07-01 18:00").missingFields)
        // Reporting at 16:00, ten hours late, with lastOn at 23:00 is classed as a complex case
        // and not computed.
        assertEquals(listOf("delayedReportComplexCase"), delayed("2025-07-01 06:00", "2025-07-01 04:45", "2025-07-01 16:00", "2025-07-01 23:00").missingFields)
    }

    @Test
    fun delayedReportingWithTwoNoticesCountsFromTheSecondNoticePlusOneHour() {
        // Counting from 07:30 to lastOn at 18:00 gives the 630 minutes asserted.
        val result = CrewFTLDelayedReport.evaluate(
            FTLDelayedReportInput(
                utc("2025-07-01 06:00"), utc("2025-07-01 09:00"), utc("2025-07-01 04:45"), utc("2025-07-01 18:00"), madrid, 2,
                FTLAcclimatisation.D, false, true, utc("2025-07-01 08:00"), utc("2025-07-01 06:30"),
            )
        )
        // 07:30 (second notice + 1 h) is before the first delayed report at 08:00.
        assertEquals(630L, result.observedMinutes)
    }

    /**
     * Builds a return-to-duty input for duty from 06:00 to 17:00 UTC in Madrid; 420 and 3000 are
     * the pair that needs three home local nights in the table test.
     */
    private fun rest(
        home: Boolean,
        transfer: Int? = 45,
        inflight: Boolean = false,
        strategy: FTLPlannedRestStrategy = FTLPlannedRestStrategy.NOT_APPLICABLE,
        recurrent: Boolean = false,
    ) = CrewFTLReturnToDuty.evaluate(
        FTLReturnToDutyInput(
            utc("2025-07-01 06:00"), utc("2025-07-01 17:00"), madrid, home, transfer, inflight, false, 420, 3000, recurrent, false,
            strategy, null, false, false, false,
        )
    )

    @Test
    fun returnToDutyAwayAndAtHome() {
        // Away from home, 690 minutes of rest from 17:00 puts the earliest report at 04:30 the
        // next day.
        val away = rest(home = false)
        assertEquals(FTLReturnStatus.CALCULATED, away.status)
        assertEquals(690, away.minimumRestMinutes)
        assertEquals(utc("2025-07-02 04:30"), away.earliestReportUTC)
        // At home the rest is 720 minutes, but three local nights push the report to 04:00 UTC,
        // 06:00 local, three days later.
        val home = rest(home = true)
        assertEquals(720, home.minimumRestMinutes)
        assertEquals(3, home.requiredLocalNights)
        assertEquals(utc("2025-07-04 04:00"), home.earliestReportUTC)
    }

    @Test
    fun returnToDutyRecoveryAndIncompatibleModes() {
        // Recurrent recovery asks 2160 minutes, 36 hours, and two local nights: 17:00 plus 36
        // hours is 05:00 two days later.
        val recurrent = rest(home = false, transfer = 30, recurrent = true)
        assertEquals(2160, recurrent.minimumRestMinutes)
        assertEquals(2, recurrent.requiredLocalNights)
        assertEquals(utc("2025-07-03 05:00"), recurrent.earliestReportUTC)
        // In-flight rest combined with a planned rest strategy is refused as incompatible.
        val both = rest(home = false, inflight = true, strategy = FTLPlannedRestStrategy.FOUR_HOURS_AFTER)
        assertEquals(FTLReturnStatus.NOT_EVALUATED, both.status)
        assertEquals(listOf("incompatibleExtensionModes"), both.missingFields)
        // A missing hotel transfer time is reported by name.
        assertEquals(listOf("hotelTransferMinutes"), rest(home = false, transfer = null).missingFields)
    }

    @Test
    fun acclimatisationStateByDifferenceAndElapsedTime() {
        // Arguments are the time difference and the elapsed minutes: a difference of 5 after 60
        // hours is X, and after 80 hours it is D.
        assertEquals(FTLAcclimatisation.X, CrewFTLAcclimatisationTable.state(5, 60 * 60))
        assertEquals(FTLAcclimatisation.D, CrewFTLAcclimatisationTable.state(5, 80 * 60))
        assertEquals(FTLAcclimatisation.D, CrewFTLAcclimatisationTable.state(2, 50 * 60))
        // A difference of 11 after 47 hours is B, and a difference of 13 has no state.
        assertEquals(FTLAcclimatisation.B, CrewFTLAcclimatisationTable.state(11, 47 * 60))
        assertNull(CrewFTLAcclimatisationTable.state(13, 80 * 60))
    }

    @Test
    fun referenceTablesAgreeWithTheCalculators() {
        // The first basic row steps down 30 minutes per sector from 780; the unknown-state row
        // bottoms out at 540.
        assertEquals(listOf(780, 750, 720, 690, 660, 630, 600, 570, 540), CrewFTLReferenceTables.basicFDP.first().minutes)
        assertEquals(listOf(660, 630, 600, 570, 540, 540, 540), CrewFTLReferenceTables.unknownAcclimatisationFDP.minutes)
        // The first planned-extension row has no limits, which is why the 06:05 local case found
        // no table.
        assertEquals(listOf(null, null, null, null), CrewFTLReferenceTables.plannedExtension.first().minutes)
        assertEquals(listOf(960, 900, 1020, 960), CrewFTLReferenceTables.pilotInflightFDP.minutes)
        assertEquals(listOf(90, 90, 90), CrewFTLReferenceTables.cabinInflightRest.first().minutes)
        // 420 with 3000 needs three nights, 200 needs none, and 721 is out of range.
        assertEquals(3, CrewFTLReferenceTables.requiredHomeLocalNights(420, 3000))
        assertEquals(0, CrewFTLReferenceTables.requiredHomeLocalNights(200, 3000))
        assertNull(CrewFTLReferenceTables.requiredHomeLocalNights(721, 3000))
    }
}
