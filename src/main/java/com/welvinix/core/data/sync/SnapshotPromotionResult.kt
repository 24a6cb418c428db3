/*
 * Bundles three counts reported after a snapshot promotion: changed, conflicting and acknowledged
 * records.
 */
package com.welvinix.core.data.sync

data class SnapshotPromotionResult(
    val changedRecordCount: Int,
    val conflictCount: Int,
    val acknowledgedRecordCount: Int,
)
