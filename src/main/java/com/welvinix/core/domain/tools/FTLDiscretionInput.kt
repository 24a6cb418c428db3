package com.welvinix.core.domain.tools

/**
 * Input for the FTL discretion check.
 *
 * Nullable fields are null when not given.
 *
 * @param basic Shared planning fields.
 * @param augmentedFlightCrew Whether the flight crew is augmented.
 * @param unforeseenAfterReport Whether the circumstances arose unforeseen after reporting.
 * @param outsideBaseWithoutReserve Whether the crew is away from base without reserve available.
 * @param crewConsulted Whether the crew was consulted.
 * @param noManualExclusions Whether no manual exclusions apply.
 * @param fatigueSafetyConcern Whether there is a fatigue safety concern.
 * @param proposedFollowingRestMinutes Proposed following rest in minutes.
 * @param restReductionMinutes Rest reduction in minutes.
 */
data class FTLDiscretionInput(
    val basic: FTLBasicInput,
    val augmentedFlightCrew: Boolean?,
    val unforeseenAfterReport: Boolean?,
    val outsideBaseWithoutReserve: Boolean?,
    val crewConsulted: Boolean?,
    val noManualExclusions: Boolean?,
    val fatigueSafetyConcern: Boolean?,
    val proposedFollowingRestMinutes: Int?,
    val restReductionMinutes: Int?,
)
