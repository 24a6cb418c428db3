/*
 * Closed set of pull outcomes: two payload-free cases, an applied promotion, or a legacy recovery
 * with calendar and logbook counts.
 */
package com.welvinix.core.data.sync

sealed interface PullResult {
    data object AlreadyCurrent : PullResult
    data object Empty : PullResult
    data class Applied(val promotion: SnapshotPromotionResult) : PullResult
    data class LegacyRecovered(
        val result: AccountRecoveryResult,
        val calendarCount: Int,
        val logbookCount: Int,
    ) : PullResult
}
