/*
 * Pairs a remote sync record with the merge action decided for it.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.SyncRecord

data class RecoveryPreviewItem(
    val remote: SyncRecord,
    val action: MergeAction,
)
