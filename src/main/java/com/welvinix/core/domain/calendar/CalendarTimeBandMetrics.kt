/*
 * Sizes a vertical stack of equal-height bands separated by spacing.
 */
package com.welvinix.core.domain.calendar

data class CalendarTimeBandMetrics(
    val visibleCount: Int,
    val bandHeightDp: Double,
    val spacingDp: Double,
    val borderWidthDp: Double,
    val minimumMarkerWidthDp: Double,
    val drawsLogicalStartMarker: Boolean,
) {
    /**
     * Spacing sits only between bands, so 3 bands of 10 with spacing 2 give 34.
     */
    val containerHeightDp: Double =
        bandHeightDp * visibleCount + spacingDp * (visibleCount - 1).coerceAtLeast(0)

    /**
     * Out-of-range lanes are clamped to the last band, so lane 5 of 3 sits at 24.
     */
    fun offsetDp(lane: Int): Double = lane.coerceIn(0, visibleCount - 1) * (bandHeightDp + spacingDp)
}
