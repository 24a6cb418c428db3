/*
 * Maps each cumulative window to a fixed limit in minutes and a reference string, then compares a
 * supplied total against it. evaluate refuses to compare unless the complete history is confirmed
 * and the total is present and non-negative.
 */
package com.welvinix.core.domain.tools

/** Cumulative flight and duty time limits with their references. */
object CrewFTLCumulative {
    /**
     * Limits are hours times 60, so 100 h becomes 6000 minutes.
     */
    fun limitMinutes(window: FTLCumulativeWindow) = when (window) {
        FTLCumulativeWindow.FLIGHT_28_DAYS -> 100 * 60; FTLCumulativeWindow.FLIGHT_ANNUAL -> 900 * 60
        FTLCumulativeWindow.FLIGHT_12_MONTHS -> 1000 * 60; FTLCumulativeWindow.DUTY_7_DAYS -> 60 * 60
        FTLCumulativeWindow.DUTY_14_DAYS -> 110 * 60; FTLCumulativeWindow.DUTY_28_DAYS -> 190 * 60
        FTLCumulativeWindow.DUTY_ANNUAL -> 1800 * 60 }
    /**
     * The three flight windows share one reference, and every duty window uses the other.
     */
    fun reference(window: FTLCumulativeWindow) = when (window) {
        FTLCumulativeWindow.FLIGHT_28_DAYS, FTLCumulativeWindow.FLIGHT_ANNUAL, FTLCumulativeWindow.FLIGHT_12_MONTHS -> "MO-A 7.1.5 · p. 7-14 · R09 RT03"
        else -> "MO-A 7.1.6 · p. 7-15 · R09 RT17" }
    fun evaluate(totalMinutes: Int?, window: FTLCumulativeWindow, completeHistoryConfirmed: Boolean): FTLRuleResult {
        val reference = reference(window)
        // History is checked first, so an unconfirmed history hides a missing total.
        if (!completeHistoryConfirmed) return FTLRuleResult(FTLRuleStatus.MISSING_DATA, missingFields = listOf("completeHistory"), reference = reference)
        if (totalMinutes == null || totalMinutes < 0) return FTLRuleResult(FTLRuleStatus.MISSING_DATA, missingFields = listOf("cumulativeTotal"), reference = reference)
        val limit = limitMinutes(window)
        // A total equal to the limit counts as within it.
        return FTLRuleResult(if (totalMinutes <= limit) FTLRuleStatus.WITHIN_CALCULATED_LIMIT else FTLRuleStatus.EXCEEDS_CALCULATED_LIMIT, totalMinutes.toLong(), limit, reference = reference)
    }
}
