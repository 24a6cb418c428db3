/*
 * Outcome of a merge: either the merged snapshot or the list of record conflicts.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV4

sealed interface FullAccountMergeResult {
    data class Merged(val snapshot: AccountSnapshotV4) : FullAccountMergeResult
    data class Conflicted(val conflicts: List<FullAccountRecordConflict>) : FullAccountMergeResult
}
