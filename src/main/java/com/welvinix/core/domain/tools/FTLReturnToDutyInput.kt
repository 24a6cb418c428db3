/*
 * Groups the inputs for one return-to-duty evaluation in a single data class, where every property
 * is a nullable val.
 */
package com.welvinix.core.domain.tools

import java.time.Instant

/**
 * Only the last five properties default to null, so the first eleven must be passed explicitly
 * even when null; equals and copy cover all sixteen.
 */
data class FTLReturnToDutyInput(
    val dutyStartUTC: Instant?,
    val actualReleaseUTC: Instant?,
    val restTimeZoneIdentifier: String?,
    val atHomeBase: Boolean?,
    val hotelTransferMinutes: Int?,
    val extendedWithInflightRest: Boolean?,
    val crossedFourHourTimeDifference: Boolean?,
    val maximumTimeDifferenceMinutes: Int?,
    val elapsedSinceFirstReportMinutes: Int?,
    val recurrentRecoveryDue: Boolean?,
    val alternatingDirectionRecoveryDue: Boolean?,
    val plannedRestStrategy: FTLPlannedRestStrategy? = null,
    val precedingPlannedRestConfirmed: Boolean? = null,
    val lateToEarlyLocalNightDue: Boolean? = null,
    val fourDisruptiveDutiesRecoveryDue: Boolean? = null,
    val twoLocalDaysRecoveryDue: Boolean? = null,
)
