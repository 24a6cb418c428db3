/*
 * Outcome of a full-account pull: nothing to apply, a promotion applied or reconciled, a list of
 * record conflicts, or already current at a given snapshot ID and revision.
 */
package com.welvinix.core.data.sync

sealed interface FullAccountPullResult {
    data object Empty : FullAccountPullResult

    data class Applied(
        val result: FullAccountPromotionResult,
    ) : FullAccountPullResult

    data class Conflicted(
        val conflicts: List<FullAccountRecordConflict>,
    ) : FullAccountPullResult

    data class Reconciled(
        val result: FullAccountPromotionResult,
    ) : FullAccountPullResult

    data class Current(
        val snapshotID: String,
        val revision: Long,
    ) : FullAccountPullResult
}
