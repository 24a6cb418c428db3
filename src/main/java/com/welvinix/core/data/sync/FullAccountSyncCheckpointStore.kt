/*
 * Declares storage for a pending local full-account snapshot and the last acknowledged one. Both
 * are read back using an owner and an account key. Promotion is keyed by snapshot ID, revision and
 * content hash.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV4

interface FullAccountSyncCheckpointStore {
    suspend fun acknowledged(ownerUID: String, accountKey: String): AccountSnapshotV4?
    suspend fun pendingLocal(ownerUID: String, accountKey: String): AccountSnapshotV4?
    suspend fun stagePendingLocal(snapshot: AccountSnapshotV4, accountKey: String)
    suspend fun acknowledgePendingLocal(
        ownerUID: String,
        snapshotID: String,
        revision: Long,
        contentHash: String,
        key: String
    )

    suspend fun acknowledgeRemote(snapshot: AccountSnapshotV4, contentHash: String, accountKey: String)
}
