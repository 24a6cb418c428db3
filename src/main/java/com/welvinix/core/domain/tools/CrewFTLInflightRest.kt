/*
 * Decides whether a duty with in-flight rest stays within an extended limit. evaluate checks the
 * inputs, the chronology, facility approval and the following rest. It then gets a limit from
 * pilotLimitMinutes for pilots; for cabin crew, cabinMinimumRestMinutes gates a fixed per-facility
 * limit. The rounded-up duty minutes are compared with that limit, and only a found limit yields
 * WITHIN_CALCULATED_LIMIT or EXCEEDS_CALCULATED_LIMIT; other failures return MISSING_DATA or
 * NOT_EVALUATED with a short reason in missingFields.
 */
package com.welvinix.core.domain.tools

import java.time.Duration
import kotlin.math.max

object CrewFTLInflightRest {
    const val REFERENCE = "MO-A 7.1.7.1.8 · pp. 7-26–7-27 · R09 RT25"

    fun pilotLimitMinutes(
        pilotCount: Int,
        facility: FTLRestFacility,
        longestSectorMinutes: Int,
        sectors: Int,
    ): Int? {
        // Any input outside these ranges, and every CLASS_3 facility, yields null, which evaluate
        // turns into NOT_EVALUATED.
        if (sectors !in 1..3 || longestSectorMinutes < 0 || pilotCount !in 3..4 || facility == FTLRestFacility.CLASS_3) {
            return null
        }
        val base = when (pilotCount to facility) {
            3 to FTLRestFacility.CLASS_1 -> 960
            3 to FTLRestFacility.CLASS_2 -> 900
            4 to FTLRestFacility.CLASS_1 -> 1_020
            4 to FTLRestFacility.CLASS_2 -> 960
            else -> return null
        }
        // Example: four pilots, CLASS_2, and a 600-minute longest sector over two sectors give 960
        // + 60 = 1,020. With three sectors the limit stays 960.
        val bonus = if (longestSectorMinutes > 540 && sectors <= 2) 60 else 0
        return base + bonus
    }

    fun cabinMinimumRestMinutes(observedFDPMinutes: Int, facility: FTLRestFacility): Int? {
        if (observedFDPMinutes < 0) return null
        // Each row holds an inclusive upper FDP bound and the minimum rest for CLASS_1, CLASS_2
        // and CLASS_3. A null means that class has no value in that band.
        val rows = listOf(
            CabinRestRow(870, 90, 90, 90),
            CabinRestRow(900, 105, 120, 140),
            CabinRestRow(930, 120, 140, 160),
            CabinRestRow(960, 135, 160, 180),
            CabinRestRow(990, 155, 180, null),
            CabinRestRow(1020, 180, 205, null),
            CabinRestRow(1050, 205, null, null),
            CabinRestRow(1080, 230, null, null),
        )
        // Rows run in ascending order, so the first bound not below the FDP marks the band. An FDP
        // of 905 picks the 930 row (CLASS_1 gives 120), anything up to 870 gives 90, and anything
        // over 1,080 gives null.
        val row = rows.firstOrNull { observedFDPMinutes <= it.through }
            ?: return null
        return when (facility) {
            FTLRestFacility.CLASS_1 -> row.class1
            FTLRestFacility.CLASS_2 -> row.class2
            FTLRestFacility.CLASS_3 -> row.class3
        }
    }

    fun evaluate(input: FTLInflightRestInput): FTLRuleResult {
        val missing = mutableListOf<String>()
        if (input.reportUTC == null) missing += "reportUTC"
        if (input.lastOnUTC == null) missing += "lastOnUTC"
        if (input.operatedSectors == null) missing += "operatedSectors"
        // Some reported names differ from the property names, and pilot-only or cabin-only fields
        // are required only for that crew kind.
        if (input.crew == null) missing += "crewKind"
        if (input.facility == null) missing += "facilityClass"
        if (input.facilityApprovedForAircraft == null) missing += "facilityApproved"
        if (input.minimumCrewRestMinutes == null) missing += "minimumCrewRest"
        if (input.followingRestMinutes == null) missing += "followingRest"
        if (input.crew == FTLCrewKind.PILOT) {
            if (input.pilotCount == null) missing += "pilotCount"
            if (input.landingPilotRestMinutes == null) missing += "landingPilotRest"
            if (input.longestSectorFlightMinutes == null) missing += "longestSector"
        }
        if (input.crew == FTLCrewKind.CABIN_CREW && input.cabinComplementApproved == null) {
            missing += "cabinComplementApproved"
        }

        if (missing.isNotEmpty()) {
            return FTLRuleResult(
                status = FTLRuleStatus.MISSING_DATA,
                observedMinutes = null,
                limitMinutes = null,
                missingFields = missing,
                reference = REFERENCE,
            )
        }

        val report = requireNotNull(input.reportUTC)
        val lastOn = requireNotNull(input.lastOnUTC)
        val sectors = requireNotNull(input.operatedSectors)
        val crew = requireNotNull(input.crew)
        val facility = requireNotNull(input.facility)
        val minimumCrewRestMinutes = requireNotNull(input.minimumCrewRestMinutes)
        val followingRestMinutes = requireNotNull(input.followingRestMinutes)

        // Bad ordering or out-of-range values are reported as MISSING_DATA, not NOT_EVALUATED.
        if (lastOn.isBefore(report) || sectors !in 1..3 || minimumCrewRestMinutes < 0 || followingRestMinutes < 0) {
            return FTLRuleResult(
                status = FTLRuleStatus.MISSING_DATA,
                observedMinutes = null,
                limitMinutes = null,
                missingFields = listOf("validChronologyAndSectors"),
                reference = REFERENCE,
            )
        }

        // Null counts as not approved.
        if (input.facilityApprovedForAircraft != true) {
            return FTLRuleResult(
                status = FTLRuleStatus.NOT_EVALUATED,
                observedMinutes = null,
                limitMinutes = null,
                missingFields = listOf("facilityNotApproved"),
                reference = REFERENCE,
            )
        }

        val fdpMinutes = ceilingMinutes(Duration.between(report, lastOn))
        // The following rest must cover the whole FDP and never fall below 840 minutes: an FDP of
        // 900 needs 900, and one of 600 needs 840.
        val requiredFollowingRest = max(fdpMinutes, 840L)
        if (followingRestMinutes < requiredFollowingRest) {
            return FTLRuleResult(
                status = FTLRuleStatus.NOT_EVALUATED,
                observedMinutes = null,
                limitMinutes = null,
                missingFields = listOf("followingRestTooShort"),
                reference = REFERENCE,
            )
        }

        val limit = when (crew) {
            FTLCrewKind.PILOT -> {
                val pilotCount = requireNotNull(input.pilotCount)
                val landingRest = requireNotNull(input.landingPilotRestMinutes)
                val longestSector = requireNotNull(input.longestSectorFlightMinutes)
                // Pilots need at least 90 minutes of crew rest, and 120 for the landing pilot,
                // before any limit applies.
                if (minimumCrewRestMinutes < 90 || landingRest < 120) {
                    null
                } else {
                    pilotLimitMinutes(pilotCount, facility, longestSector, sectors)
                }
            }
            FTLCrewKind.CABIN_CREW -> {
                val cabinLimit = cabinMinimumRestMinutes(fdpMinutes.toInt(), facility)
                // Example: CLASS_2 with an FDP of 950 needs 160 minutes of rest. With 170 recorded
                // and the complement approved, the limit is 1,020.
                if (input.cabinComplementApproved != true || cabinLimit == null || minimumCrewRestMinutes < cabinLimit) {
                    null
                } else {
                    when (facility) {
                        FTLRestFacility.CLASS_1 -> 1_080
                        FTLRestFacility.CLASS_2 -> 1_020
                        FTLRestFacility.CLASS_3 -> 960
                    }
                }
            }
        }

        // A null limit gives the same reason whether the rest was short or the table or pilot
        // ranges had no value.
        if (limit == null) {
            return FTLRuleResult(
                status = FTLRuleStatus.NOT_EVALUATED,
                observedMinutes = null,
                limitMinutes = null,
                missingFields = listOf("crewRestOrComplement"),
                reference = REFERENCE,
            )
        }

        // A duty equal to the limit counts as within it.
        return FTLRuleResult(
            status = if (fdpMinutes <= limit) {
                FTLRuleStatus.WITHIN_CALCULATED_LIMIT
            } else {
                FTLRuleStatus.EXCEEDS_CALCULATED_LIMIT
            },
            observedMinutes = fdpMinutes,
            limitMinutes = limit,
            missingFields = emptyList(),
            reference = REFERENCE,
        )
    }

    // Rounds up to whole minutes.
    private fun ceilingMinutes(duration: Duration): Long {
        // The result is never negative here, because last-on was checked not to precede the
        // report.
        val millis = duration.toMillis()
        return (millis + 59_999) / 60_000
    }
}
