/*
 * Groups code and time text sizes in sp with time-layout flags and dp spacing.
 */
package com.welvinix.core.domain.calendar

data class CalendarMonthTypography(
    val codeSp: Double,
    val timeSp: Double,
    val splitTime: Boolean,
    val condensedTime: Boolean,
    val leadingMarkerDp: Double = 0.0,
    val horizontalPaddingDp: Double,
)
