/*
 * Computes a basic FDP limit from the report's local clock minutes and the sector count, then
 * compares it with the report-to-last-on duration. evaluate validates the input, picks a zone (UTC
 * when the state is X), converts the report to minutes of day, looks up the limit through
 * limitMinutes and rounds the measured duration up to whole minutes. Any gap or invalid value
 * comes back as MISSING_DATA naming the field.
 */
package com.welvinix.core.domain.tools

import java.time.Duration
import java.time.ZoneId
import java.time.ZoneOffset

/** Basic FDP limit by reference report time and operated sectors. */
object CrewFTLBasicFDP {
    const val REFERENCE = "MO-A 7.1.7.1.5 · p. 7-22 · R08 RT07"
    /**
     * Each pair maps a starting minute of day to limits indexed by column; the 360 row covers up
     * to minute 809, and minutes 0..299 use the first row.
     */
    private val rows = listOf(
        0 to intArrayOf(660,630,600,570,540,540,540,540,540),300 to intArrayOf(720,690,660,630,600,570,540,540,540),
        315 to intArrayOf(735,705,675,645,615,585,555,540,540),330 to intArrayOf(750,720,690,660,630,600,570,540,540),
        345 to intArrayOf(765,735,705,675,645,615,585,555,540),360 to intArrayOf(780,750,720,690,660,630,600,570,540),
        810 to intArrayOf(765,735,705,675,645,615,585,555,540),840 to intArrayOf(750,720,690,660,630,600,570,540,540),
        870 to intArrayOf(735,705,675,645,615,585,555,540,540),900 to intArrayOf(720,690,660,630,600,570,540,540,540),
        930 to intArrayOf(705,675,645,615,585,555,540,540,540),960 to intArrayOf(690,660,630,600,570,540,540,540,540),
        990 to intArrayOf(675,645,615,585,555,540,540,540,540),1020 to intArrayOf(660,630,600,570,540,540,540,540,540))
    /**
     * This array has only seven entries, so for state X, 9 or 10 sectors (columns 7 and 8) give
     * null, which evaluate reports as NOT_EVALUATED.
     */
    private val unknown = intArrayOf(660,630,600,570,540,540,540)
    fun limitMinutes(referenceClockMinutes: Int, operatedSectors: Int, state: FTLAcclimatisation): Int? {
        if (referenceClockMinutes !in 0..1439 || operatedSectors !in 1..10) return null
        // One and two sectors share column 0, so 10 sectors maps to column 8, the last index of
        // each row.
        val column = (operatedSectors - 2).coerceAtLeast(0)
        if (state == FTLAcclimatisation.X) return unknown.getOrNull(column)
        // Takes the last row whose start is at or before the given minute, so 06:30 (390) uses the
        // 360 row.
        val row = rows.last { referenceClockMinutes >= it.first }.second
        return row[column]
    }
    fun evaluate(input: FTLBasicInput): FTLRuleResult {
        // A zone identifier is required unless the state is X, including when the state itself is
        // null.
        val missing = buildList { if (input.reportUTC == null) add("reportUTC"); if (input.lastOnUTC == null) add("lastOnUTC"); if (input.operatedSectors == null) add("operatedSectors"); if (input.acclimatisation == null) add("acclimatisation"); if (input.acclimatisation != FTLAcclimatisation.X && input.referenceTimeZoneIdentifier == null) add("referenceTimeZoneIdentifier") }
        if (missing.isNotEmpty()) return FTLRuleResult(FTLRuleStatus.MISSING_DATA, missingFields = missing)
        val report = input.reportUTC!!; val lastOn = input.lastOnUTC!!; val sectors = input.operatedSectors!!; val state = input.acclimatisation!!
        // A last-on before report or a sector count outside 1..10 is reported under a synthetic
        // field name.
        if (lastOn < report || sectors !in 1..10) return FTLRuleResult(FTLRuleStatus.MISSING_DATA, missingFields = listOf("validChronologyAndSectors"))
        // An unparseable zone identifier returns MISSING_DATA for that field rather than throwing.
        val zone = if (state == FTLAcclimatisation.X) ZoneOffset.UTC else runCatching { ZoneId.of(input.referenceTimeZoneIdentifier!!) }.getOrElse { return FTLRuleResult(FTLRuleStatus.MISSING_DATA, missingFields = listOf("referenceTimeZoneIdentifier")) }
        val reported = report.atZone(zone); val minutes = reported.hour * 60 + reported.minute
        val limit = limitMinutes(minutes, sectors, state) ?: return FTLRuleResult(FTLRuleStatus.NOT_EVALUATED)
        // Rounds up to whole minutes: 600 min 1 s becomes 601, while an exact 600 min stays 600.
        val rounded = (Duration.between(report, lastOn).toMillis() + 59_999) / 60_000
        // A duration equal to the limit counts as within it.
        return FTLRuleResult(if (rounded <= limit) FTLRuleStatus.WITHIN_CALCULATED_LIMIT else FTLRuleStatus.EXCEEDS_CALCULATED_LIMIT, rounded, limit)
    }
}
