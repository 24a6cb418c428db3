package com.welvinix.app

import java.time.Instant

/** Local calendar and logbook counts, with the time they were taken. */
data class AccountRecoverySummary(
    val generatedAt: Instant,
    val calendarCount: Int,
    val logbookCount: Int,
)
