/*
 * Outcomes of estimate; only ESTIMATED and PROTECTED come with a minute count.
 */
package com.welvinix.core.domain.logbook

enum class NightStatus { ESTIMATED, PROTECTED, MISSING_TIMES, MISSING_COORDINATES, INVALID_DURATION, SIMULATOR, DIVERSION }
