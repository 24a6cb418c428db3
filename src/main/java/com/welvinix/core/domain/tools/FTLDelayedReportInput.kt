/*
 * Carries the nullable inputs for a delayed report: original and actual report times,
 * notifications, sectors and acclimatisation.
 */
package com.welvinix.core.domain.tools

import java.time.Instant

/**
 * The first delayed report time and the second notification time default to null, so callers can
 * omit them.
 */
data class FTLDelayedReportInput(
    val originalReportUTC: Instant?,
    val actualDelayedReportUTC: Instant?,
    val firstNotificationUTC: Instant?,
    val lastOnUTC: Instant?,
    val referenceTimeZoneIdentifier: String?,
    val operatedSectors: Int?,
    val acclimatisation: FTLAcclimatisation?,
    val singleNotificationConfirmed: Boolean?,
    val suitableLocationConfirmed: Boolean?,
    val firstDelayedReportUTC: Instant? = null,
    val secondNotificationUTC: Instant? = null
)
