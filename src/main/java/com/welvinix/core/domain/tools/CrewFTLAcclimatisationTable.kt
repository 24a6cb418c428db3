/*
 * Classifies acclimatisation from a zone difference and the minutes elapsed since first report,
 * returning null for inputs outside its range.
 */
package com.welvinix.core.domain.tools

/** Acclimatisation state from the time-zone difference and the time elapsed since the first report. */
object CrewFTLAcclimatisationTable {
    const val REFERENCE = "MO-A 7.1.3 · p. 7-9 · R08 RT07"
    fun state(differenceHours: Int, elapsedSinceFirstReportMinutes: Int): FTLAcclimatisation? {
        // A difference outside 0..12 or a negative elapsed time gives null, not a state.
        if (differenceHours !in 0..12 || elapsedSinceFirstReportMinutes < 0) return null
        // Under 2880 minutes (48 h) the result is B whatever the difference.
        if (elapsedSinceFirstReportMinutes < 48 * 60) return FTLAcclimatisation.B
        if (differenceHours < 4) return FTLAcclimatisation.D
        // Worked case: a 5-hour difference needs 72 h (4320 min), so 4000 elapsed minutes gives X
        // and 4320 gives D.
        val required = when (differenceHours) { in 4..6 -> 72; in 7..9 -> 96; else -> 120 }
        return if (elapsedSinceFirstReportMinutes >= required * 60) FTLAcclimatisation.D else FTLAcclimatisation.X
    }
}
