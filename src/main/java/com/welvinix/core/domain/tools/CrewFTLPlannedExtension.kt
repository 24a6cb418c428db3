/*
 * Decides whether a planned duty-period extension fits within a limit taken from a table keyed by
 * local report time and sector count. evaluate first checks that every input is present and
 * consistent and that the extension's conditions are met. It then caps the sector count by how
 * much of the duty falls in 02:00–05:59 local time. Finally it compares the duty length, in whole
 * minutes rounded up, with the table limit.
 */
package com.welvinix.core.domain.tools

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object CrewFTLPlannedExtension {
    const val REFERENCE = "MO-A 7.1.7.1.7 · pp. 7-24–7-25 · R08 RT07"

    // Start of reference-time band (minutes after midnight) to limits in minutes for 1-2, 3, 4 and 5 sectors.
    private val rows: List<Pair<Int, Array<Int?>>> = listOf(
        375 to arrayOf(795, 765, 735, 705),
        390 to arrayOf(810, 780, 750, 720),
        405 to arrayOf(825, 795, 765, 735),
        420 to arrayOf(840, 810, 780, 750),
        810 to arrayOf(825, 795, 765, null),
        840 to arrayOf(810, 780, 750, null),
        870 to arrayOf(795, 765, 735, null),
        900 to arrayOf(780, 750, 720, null),
        930 to arrayOf(765, null, null, null),
        960 to arrayOf(750, null, null, null),
        990 to arrayOf(735, null, null, null),
        1020 to arrayOf(720, null, null, null),
        1050 to arrayOf(705, null, null, null),
        1080 to arrayOf(690, null, null, null),
        1110 to arrayOf(675, null, null, null),
    )

    /**
     * Returns null for times outside 375..1139, for sector counts outside 1..5, or where the
     * matched row holds null for that sector count.
     */
    fun tableLimitMinutes(referenceClockMinutes: Int, sectors: Int): Int? {
        if (referenceClockMinutes !in 375..1139 || sectors !in 1..5) return null
        // The last row whose start is at or below the time owns the band, and 1 and 2 sectors
        // share column 0; for example 08:00 (480) with 3 sectors falls in the 420 row, column 1,
        // giving 810.
        return rows.last { referenceClockMinutes >= it.first }.second[(sectors - 2).coerceAtLeast(0)]
    }

    fun evaluate(input: FTLPlannedExtensionInput): FTLRuleResult {
        val b = input.basic
        val missing = buildList {
            if (b.reportUTC == null) add("reportUTC")
            if (b.lastOnUTC == null) add("lastOnUTC")
            if (b.referenceTimeZoneIdentifier == null) add("referenceTimeZoneIdentifier")
            if (b.operatedSectors == null) add("operatedSectors")
            if (b.acclimatisation == null) add("acclimatisation")
            if (input.operatorScheduledAndNotified == null) add("operatorScheduledAndNotified")
            if (input.restAdjustmentConfirmed == null) add("restAdjustment")
            if (input.otherExtensionsInPreviousSevenDays == null) add("previousExtensions")
            if (input.combinedWithInflightRestOrSplitDuty == null) add("incompatibleCombination")
        }
        // All absent values are gathered before returning, so the caller sees every gap at once
        // rather than only the first.
        if (missing.isNotEmpty()) return FTLRuleResult(FTLRuleStatus.MISSING_DATA, missingFields = missing, reference = REFERENCE)
        val report = requireNotNull(b.reportUTC)
        val lastOn = requireNotNull(b.lastOnUTC)
        // An unparseable zone id is reported as missing data instead of letting the exception
        // escape.
        val zone = runCatching { ZoneId.of(requireNotNull(b.referenceTimeZoneIdentifier)) }.getOrElse {
            return FTLRuleResult(FTLRuleStatus.MISSING_DATA, missingFields = listOf("referenceTimeZoneIdentifier"), reference = REFERENCE)
        }
        val sectors = requireNotNull(b.operatedSectors)
        val previousExtensions = requireNotNull(input.otherExtensionsInPreviousSevenDays)
        // Last-on before report, a sector count outside 1..5 or a negative extension count marks
        // the input as inconsistent rather than as a limit breach.
        if (lastOn.isBefore(report) || sectors !in 1..5 || previousExtensions < 0) {
            return FTLRuleResult(FTLRuleStatus.MISSING_DATA, missingFields = listOf("validChronologyAndSectors"), reference = REFERENCE)
        }
        // Any unmet condition stops evaluation before the table is consulted; two or more earlier
        // extensions already rule this one out.
        if (b.acclimatisation == FTLAcclimatisation.X || input.operatorScheduledAndNotified != true ||
            input.restAdjustmentConfirmed != true || previousExtensions >= 2 ||
            input.combinedWithInflightRestOrSplitDuty != false
        ) return FTLRuleResult(FTLRuleStatus.NOT_EVALUATED, missingFields = listOf("plannedExtensionConditions"), reference = REFERENCE)

        // Maximum sectors allowed depending on how much of the duty falls in the WOCL.
        val woclCap = when (overlapWithWOCLSeconds(report, lastOn, zone)) {
            // Zero overlap is matched first, so the range below covers 1 to 7,200 seconds and
            // allows 4 sectors; for example 3,600 seconds caps at 4, while 7,201 caps at 2.
            0L -> 5
            in 0L..7_200L -> 4
            else -> 2
        }
        if (sectors > woclCap) return FTLRuleResult(FTLRuleStatus.NOT_EVALUATED, missingFields = listOf("woclSectorCap"), reference = REFERENCE)
        val localReport = report.atZone(zone)
        // Minutes after local midnight at report time, used as the key into the table.
        val reference = localReport.hour * 60 + localReport.minute
        val limit = tableLimitMinutes(reference, sectors) ?: return FTLRuleResult(
            FTLRuleStatus.NOT_EVALUATED,
            missingFields = listOf("plannedTableNotApplicable"),
            reference = REFERENCE,
        )
        // Rounds up to whole minutes, so 12 h 00 min 1 s counts as 721.
        val actual = (Duration.between(report, lastOn).toMillis() + 59_999L) / 60_000L
        return FTLRuleResult(
            if (actual <= limit) FTLRuleStatus.WITHIN_CALCULATED_LIMIT else FTLRuleStatus.EXCEEDS_CALCULATED_LIMIT,
            actual,
            limit,
            reference = REFERENCE,
        )
    }

    // Walks the duty minute by minute and sums the seconds whose local hour lies in 02:00-05:59.
    private fun overlapWithWOCLSeconds(start: Instant, end: Instant, zone: ZoneId): Long {
        var cursor = start
        var seconds = 0L
        while (cursor.isBefore(end)) {
            // Each step ends at the next minute boundary or at the end, whichever comes first, so
            // the first and last steps can be partial minutes.
            val next = cursor.truncatedTo(ChronoUnit.MINUTES).plus(1, ChronoUnit.MINUTES).let {
                if (it.isBefore(end)) it else end
            }
            // The hour is read at the start of the step, and a step never crosses a minute
            // boundary.
            val hour = cursor.atZone(zone).hour
            // Partial seconds round up, and a duty whose start equals its end yields zero.
            if (hour in 2..5) seconds += (Duration.between(cursor, next).toMillis() + 999L) / 1000L
            cursor = next
        }
        return seconds
    }
}
