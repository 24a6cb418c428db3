/*
 * Reports the outcome of staging a snapshot as one of three cases, each carrying a content hash.
 */
package com.welvinix.core.data.sync

sealed interface FullAccountStageResult {
    data class Staged(
        val batchID: String,
        val contentHash: String,
    ) : FullAccountStageResult

    data class AlreadyStaged(
        val batchID: String,
        val contentHash: String,
    ) : FullAccountStageResult

    /**
     * Unlike the other two cases, this one carries a snapshot ID rather than a batch ID.
     */
    data class AlreadyImported(
        val snapshotID: String,
        val contentHash: String,
    ) : FullAccountStageResult
}
