/*
 * Names cumulative limit windows: three for flight time and four for duty time.
 */
package com.welvinix.core.domain.tools

enum class FTLCumulativeWindow {
    FLIGHT_28_DAYS,
    FLIGHT_ANNUAL,
    FLIGHT_12_MONTHS,
    DUTY_7_DAYS,
    DUTY_14_DAYS,
    DUTY_28_DAYS,
    DUTY_ANNUAL
}
