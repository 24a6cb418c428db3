/*
 * Checks a split duty against a limit raised from the basic flight duty period.
 * CrewFTLBasicFDP.evaluate supplies the observed duty and the base limit. When either figure is
 * absent, the basic status is passed through. Otherwise the split inputs are gathered, checked
 * against fixed conditions, and the limit is raised by half the ground rest.
 */
package com.welvinix.core.domain.tools

object CrewFTLSplitDuty {
    const val REFERENCE = "MO-A 7.1.7.1.11 \u00b7 p. 7-30 \u00b7 R08 RT07"
    fun evaluate(input: FTLSplitDutyInput): FTLRuleResult {
        val basic = CrewFTLBasicFDP.evaluate(input.basic)
        val start = basic.observedMinutes
        val basicLimit = basic.limitMinutes
        // A basic MISSING_DATA is kept, and any other status that lacks both figures becomes
        // NOT_EVALUATED.
        if (start == null || basicLimit == null) return FTLRuleResult(
            if (basic.status == FTLRuleStatus.MISSING_DATA) FTLRuleStatus.MISSING_DATA
            else FTLRuleStatus.NOT_EVALUATED,
            missingFields = basic.missingFields,
            reference = REFERENCE,
        )
        val missing = buildList {
            if (input.effectiveGroundRestMinutes == null) add("effectiveGroundRest")
            if (input.suitableHotelConfirmed == null) add("suitableHotel")
            if (input.operatorCoordinated == null) add("operatorCoordination")
            if (input.precededByReducedRest == null) add("precedingRest")
            if (input.combinedWithInflightRestOrPlannedExtension == null) add("incompatibleCombination")
        }
        val ground = input.effectiveGroundRestMinutes
        if (missing.isNotEmpty() || ground == null) return FTLRuleResult(
            FTLRuleStatus.MISSING_DATA,
            missingFields = missing,
            reference = REFERENCE,
        )
        // Ground rest must be from 180 minutes up to the whole observed duty, and every flag must
        // hold its exact expected value, so a null flag fails.
        if (ground < 180 ||
            ground > start ||
            input.suitableHotelConfirmed != true ||
            input.operatorCoordinated != true ||
            input.precededByReducedRest != false ||
            input.combinedWithInflightRestOrPlannedExtension != false
        ) return FTLRuleResult(
            FTLRuleStatus.NOT_EVALUATED,
            missingFields = listOf("splitDutyConditions"),
            reference = REFERENCE,
        )
        // Integer half of the ground rest, so a 660 limit with 181 minutes gives 750.
        val limit = basicLimit + ground / 2
        return FTLRuleResult(
            if (start <= limit) FTLRuleStatus.WITHIN_CALCULATED_LIMIT
            else FTLRuleStatus.EXCEEDS_CALCULATED_LIMIT,
            start,
            limit,
            reference = REFERENCE,
        )
    }
}
