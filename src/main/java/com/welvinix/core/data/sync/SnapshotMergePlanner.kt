/*
 * Picks a merge action for each record by checking identical content first, then pending local
 * edits, then which side has the higher revision.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.SyncRecord

object SnapshotMergePlanner {
    fun decide(local: LocalRecordState?, remote: SyncRecord): MergeAction {
        if (local == null) return MergeAction.APPLY_REMOTE
        val current = local.record
        // Same content on both sides: only the revision bookkeeping may differ.
        if (
            current.contentHash == remote.contentHash &&
                current.tombstone == remote.tombstone
        ) {
            return when {
                // A pending edit that already matches remote is acknowledged, not reapplied.
                local.hasPendingMutation -> MergeAction.ACKNOWLEDGE_IDENTICAL
                remote.revision > current.revision -> MergeAction.APPLY_REMOTE
                else -> MergeAction.KEEP_LOCAL
            }
        }
        // Differing content plus a pending local edit always conflicts, whatever the revisions.
        if (local.hasPendingMutation) return MergeAction.CONFLICT
        // Equal revisions with different content fall through to CONFLICT.
        return when {
            remote.revision > current.revision -> MergeAction.APPLY_REMOTE
            remote.revision < current.revision -> MergeAction.KEEP_LOCAL
            else -> MergeAction.CONFLICT
        }
    }
}
