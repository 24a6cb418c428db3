/*
 * Runs the basic FDP check and then judges whether commander's discretion could cover the result.
 * It gathers missing answers on top of the basic check's missing fields, derives an extended
 * limit, and then returns NOT_NEEDED, COMMANDER_ASSESSMENT_ONLY or NOT_APPLICABLE.
 */
package com.welvinix.core.domain.tools

/** Advisory check of commander's discretion against the basic FDP limit. */
object CrewFTLCommanderDiscretion {
    const val REFERENCE = "MO-A 7.1.7.1.9 · pp. 7-27–7-29 · R09 RT25 / R08 RT07"
    fun assess(input: FTLDiscretionInput): FTLDiscretionAdvice {
        val basic = CrewFTLBasicFDP.evaluate(input.basic)
        val observed = basic.observedMinutes; val limit = basic.limitMinutes; val fatigue = input.fatigueSafetyConcern == true
        // Starts from the basic check's missing fields so one list reports every gap.
        val missing = basic.missingFields.toMutableList()
        if (input.augmentedFlightCrew == null) missing += "augmentedFlightCrew"; if (input.unforeseenAfterReport == null) missing += "unforeseenAfterReport"
        if (input.outsideBaseWithoutReserve == null) missing += "outsideBaseWithoutReserve"; if (input.crewConsulted == null) missing += "crewConsulted"
        if (input.noManualExclusions == null) missing += "noManualExclusions"; if (input.fatigueSafetyConcern == null) missing += "fatigueSafetyConcern"
        if (input.proposedFollowingRestMinutes == null) missing += "proposedFollowingRest"; if (input.restReductionMinutes == null) missing += "restReduction"
        val crew = input.augmentedFlightCrew; val rest = input.proposedFollowingRestMinutes; val reduction = input.restReductionMinutes
        // Also incomplete when the basic check produced no observed or limit minutes, as in
        // NOT_EVALUATED.
        if (missing.isNotEmpty() || observed == null || limit == null || crew == null || rest == null || reduction == null) {
            return FTLDiscretionAdvice(FTLDiscretionStatus.INCOMPLETE, observed, limit, null, false, false, fatigue, missing)
        }
        // With a 600-minute limit the extended limit is 780 for an augmented crew and 720
        // otherwise.
        val extended = limit + if (crew) 180 else 120
        // Overrun beyond the basic limit, zero when within it.
        val extension = (observed - limit).coerceAtLeast(0L)
        val needed = extension > 0 || reduction > 0
        // A negative reduction, rest under 600 minutes, observed time beyond the extended limit,
        // any answer other than true, or a fatigue concern gives NOT_APPLICABLE.
        val status = if (reduction >= 0 && rest >= 600 && observed <= extended && input.unforeseenAfterReport == true && input.outsideBaseWithoutReserve == true &&
            input.crewConsulted == true && input.noManualExclusions == true && !fatigue) (if (needed) FTLDiscretionStatus.COMMANDER_ASSESSMENT_ONLY else FTLDiscretionStatus.NOT_NEEDED) else FTLDiscretionStatus.NOT_APPLICABLE
        // The sixth argument is true when the larger of extension and reduction passes 60 minutes:
        // observed 690 against 600 gives 90, so true.
        return FTLDiscretionAdvice(status, observed, limit, extended, needed,
            needed && maxOf(extension, reduction.toLong()) > 60, fatigue, emptyList())
    }
}
