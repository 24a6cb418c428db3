/*
 * Fetches the family access list from the account controller and replaces the whole local
 * family-grant cache with it, one row per owner/family pair keyed as "ownerUid:familyUid".
 */
package com.welvinix.app

import androidx.room.withTransaction
import com.welvinix.core.data.local.FamilyGrantCacheEntity
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.network.FamilyAccessList
import com.welvinix.core.network.FamilyGrant

class FamilyAccessRefreshCoordinator(
    private val database: MiPrograDatabase,
    private val account: RecoveryController
) {
    suspend fun refresh() {
        store(account.familyAccess())
    }

    /**
     * The display name falls back from recipient to owner to a dash when blank, and an empty
     * response leaves the cache empty.
     */
    suspend fun store(response: FamilyAccessList) {
        // Granted and received entries are merged; the first one per owner/family pair wins.
        val grants = (response.grants + response.received)
            .distinctBy { "${it.ownerUid}:${it.familyUid}" }
            .map { grant: FamilyGrant ->
                FamilyGrantCacheEntity(
                    "${grant.ownerUid}:${grant.familyUid}",
                    grant.ownerUid,
                    grant.familyUid,
                    grant.recipientDisplayName.ifBlank { grant.ownerDisplayName.ifBlank { "—" } },
                    grant.status,
                    grant.updatedAt,
                    grant.sharedData?.toString()
                )
            }
        // Clear and reinsert run in one transaction, so a failing upsert rolls back the clear as
        // well.
        database.withTransaction {
            database.localOnlyDao().clearFamilyGrants()
            grants.forEach { database.localOnlyDao().upsertFamilyGrant(it) }
        }
    }
}
