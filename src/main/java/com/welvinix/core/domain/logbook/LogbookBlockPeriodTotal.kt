package com.welvinix.core.domain.logbook

/**
 * Each entry lands in recorded, pending, or neither when upcoming.
 */
data class LogbookBlockPeriodTotal(
    val minutes: Int = 0,
    /** Non-simulator, non-positioning shifts with a valid off/on pair. */
    val recordedFlights: Int = 0,
    /** Eligible shifts without enough evidence to be counted yet. */
    val pendingFlights: Int = 0,
)
