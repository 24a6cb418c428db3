/*
 * Adds nullable planned-extension answers to the basic inputs, which are non-null and so always
 * present.
 */
package com.welvinix.core.domain.tools

data class FTLPlannedExtensionInput(
    val basic: FTLBasicInput,
    val operatorScheduledAndNotified: Boolean?,
    val restAdjustmentConfirmed: Boolean?,
    val otherExtensionsInPreviousSevenDays: Int?,
    val combinedWithInflightRestOrSplitDuty: Boolean?
)
