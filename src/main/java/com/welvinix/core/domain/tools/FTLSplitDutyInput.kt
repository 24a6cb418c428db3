/*
 * Adds split-duty fields to a basic input; each is nullable, so an unknown value stays separate
 * from false or zero.
 */
package com.welvinix.core.domain.tools

data class FTLSplitDutyInput(
    val basic: FTLBasicInput,
    val effectiveGroundRestMinutes: Int?,
    val suitableHotelConfirmed: Boolean?,
    val operatorCoordinated: Boolean?,
    val precededByReducedRest: Boolean?,
    val combinedWithInflightRestOrPlannedExtension: Boolean?
)
