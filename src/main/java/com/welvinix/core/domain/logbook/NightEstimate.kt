/*
 * estimate sets minutes only for ESTIMATED and PROTECTED results.
 */
package com.welvinix.core.domain.logbook

data class NightEstimate(val minutes: Int?, val status: NightStatus)
