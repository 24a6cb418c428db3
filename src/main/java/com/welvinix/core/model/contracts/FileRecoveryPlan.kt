/*
 * Sorts string entries into four lists, one per recovery route, and derives completeness on each
 * read instead of storing it.
 */
package com.welvinix.core.model.contracts

data class FileRecoveryPlan(
    val verifiedLocal: List<String>,
    val downloadFromDrive: List<String>,
    val driveAuthorizationRequired: List<String>,
    val sourceDeviceRequired: List<String>,
) {
    /**
     * True when every list except verifiedLocal is empty, so a plan with no entries at all also
     * counts as complete.
     */
    val isComplete: Boolean
        get() = downloadFromDrive.isEmpty() && driveAuthorizationRequired.isEmpty() && sourceDeviceRequired.isEmpty()
}
