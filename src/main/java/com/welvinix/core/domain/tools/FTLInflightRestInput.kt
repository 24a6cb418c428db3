/*
 * Groups the inputs for an in-flight rest check; every field is nullable, so any of them may be
 * left unset.
 */
package com.welvinix.core.domain.tools

import java.time.Instant

/**
 * Times are Instant values, while the sector counts and minute durations are plain Int values.
 */
data class FTLInflightRestInput(
    val reportUTC: Instant?,
    val lastOnUTC: Instant?,
    val operatedSectors: Int?,
    val crew: FTLCrewKind?,
    val pilotCount: Int?,
    val facility: FTLRestFacility?,
    val facilityApprovedForAircraft: Boolean?,
    val minimumCrewRestMinutes: Int?,
    val landingPilotRestMinutes: Int?,
    val longestSectorFlightMinutes: Int?,
    val followingRestMinutes: Int?,
    val cabinComplementApproved: Boolean?
)
