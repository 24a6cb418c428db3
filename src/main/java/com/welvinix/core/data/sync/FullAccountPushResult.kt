/*
 * Outcome of a full-account push: a committed snapshot, possibly an idempotent replay, or nothing
 * pending.
 */
package com.welvinix.core.data.sync

sealed interface FullAccountPushResult {
    data class Committed(
        val snapshotID: String,
        val revision: Long,
        val idempotentReplay: Boolean,
    ) : FullAccountPushResult

    data object NothingPending : FullAccountPushResult
}
