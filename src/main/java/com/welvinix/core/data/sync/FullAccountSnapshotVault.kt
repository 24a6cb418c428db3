/*
 * Declares suspend operations, each scoped to an owner UID, to export or hash that owner's current
 * snapshot, stage an incoming snapshot, and then promote a staged batch by its ID.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV4

interface FullAccountSnapshotVault {
    suspend fun exportCurrent(authenticatedOwnerUID: String): AccountSnapshotV4?
    suspend fun currentContentHash(authenticatedOwnerUID: String): String?
    suspend fun stage(snapshot: AccountSnapshotV4, authenticatedOwnerUID: String): FullAccountStageResult
    /**
     * Takes a batch ID such as the one in a staging result, and private files default to an empty
     * list.
     */
    suspend fun promote(
        batchID: String,
        authenticatedOwnerUID: String,
        installedPrivateFiles: List<InstalledPrivateFile> = emptyList(),
    ): FullAccountPromotionResult
}
