/*
 * Outcome of promoting a full-account snapshot; both cases carry the same fields and differ only
 * in whether the snapshot was newly promoted or already imported.
 */
package com.welvinix.core.data.sync

sealed interface FullAccountPromotionResult {
    data class Promoted(
        val snapshotID: String,
        val revision: Long,
        val changedRecordCount: Int,
    ) : FullAccountPromotionResult

    data class AlreadyImported(
        val snapshotID: String,
        val revision: Long,
        val changedRecordCount: Int,
    ) : FullAccountPromotionResult
}
