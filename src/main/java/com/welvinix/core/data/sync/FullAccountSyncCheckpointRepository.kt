/*
 * Stores full-account sync checkpoints in Room as rows looked up by owner and kind, where the kind
 * is either pending or acknowledged. Every read and write runs inside a database transaction and
 * passes the snapshot through the codec with the account key. A local snapshot is first staged as
 * pending. It is promoted to acknowledged only when the server's snapshot ID, revision and content
 * hash all match it. A snapshot received from the server is written straight to acknowledged after
 * its hash is checked.
 */
package com.welvinix.core.data.sync

import androidx.room.withTransaction

import com.welvinix.core.data.local.FullAccountCheckpointEntity
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.model.contracts.AccountSnapshotV4

class FullAccountSyncCheckpointRepository(
    private val database: MiPrograDatabase,
    private val codec: FullAccountSyncCheckpointCodec = FullAccountSyncCheckpointCodec()
) : FullAccountSyncCheckpointStore {
    override suspend fun acknowledged(ownerUID: String, accountKey: String): AccountSnapshotV4? {
        // The read goes through load, which also checks the stored row's kind before decoding.
        return database.withTransaction { load(KIND_ACKNOWLEDGED, ownerUID, accountKey) }
    }

    override suspend fun pendingLocal(ownerUID: String, accountKey: String): AccountSnapshotV4? {
        return database.withTransaction { load(KIND_PENDING, ownerUID, accountKey) }
    }

    /**
     * The owner of the row comes from the encoded checkpoint, not from a parameter, so it follows
     * the snapshot's own owner.
     */
    override suspend fun stagePendingLocal(snapshot: AccountSnapshotV4, accountKey: String) {
        database.withTransaction {
            database.fullAccountDao().upsertCheckpoint(
                codec.encode(snapshot, accountKey).toEntity(KIND_PENDING)
            )
        }
    }

    override suspend fun acknowledgePendingLocal(
        ownerUID: String,
        snapshotID: String,
        revision: Long,
        contentHash: String,
        key: String
    ) {
        database.withTransaction {
            // The staged checkpoint must match exactly what the server acknowledged before it is promoted.
            val pending = load(KIND_PENDING, ownerUID, key)
                ?: throw IllegalArgumentException("full-snapshot/checkpoint-missing")
            // A failure here throws IllegalArgumentException and rolls back the transaction, so
            // nothing is promoted.
            require(
                pending.snapshotID == snapshotID &&
                    pending.revision == revision &&
                    codec.contentHash(pending) == contentHash
            ) { "full-snapshot/checkpoint-mismatch" }
            // The pending snapshot is encoded again with the key, and the encoded hash must also
            // equal the acknowledged hash, so the stored row carries exactly that hash.
            val checkpoint = codec.encode(pending, key)
            require(checkpoint.contentHash == contentHash) { "full-snapshot/checkpoint-mismatch" }
            database.fullAccountDao().upsertCheckpoint(checkpoint.toEntity(KIND_ACKNOWLEDGED))
            // The pending row is deleted only after the acknowledged upsert, in the same
            // transaction, so a failure leaves the pending row in place.
            database.fullAccountDao().deleteCheckpoint(ownerUID, KIND_PENDING)
        }
    }

    override suspend fun acknowledgeRemote(snapshot: AccountSnapshotV4, contentHash: String, accountKey: String) {
        database.withTransaction {
            // The hash is computed on the decoded snapshot before encoding, so a snapshot that
            // does not match is never stored.
            require(codec.contentHash(snapshot) == contentHash) { "full-snapshot/checkpoint-mismatch" }
            database.fullAccountDao().upsertCheckpoint(
                codec.encode(snapshot, accountKey).toEntity(KIND_ACKNOWLEDGED)
            )
        }
    }

    private suspend fun load(kind: String, ownerUID: String, accountKey: String): AccountSnapshotV4? {
        val entity = database.fullAccountDao().checkpoint(ownerUID, kind) ?: return null
        // This rejects a row whose stored kind differs from the kind that was asked for.
        require(entity.kind == kind) { "full-snapshot/checkpoint-corrupt" }
        return codec.decode(entity.toEncoded(), ownerUID, accountKey)
    }

    /**
     * The encoded form has no kind, so the caller supplies it here.
     */
    private fun EncodedFullAccountCheckpoint.toEntity(kind: String) = FullAccountCheckpointEntity(
        ownerUID = ownerUID,
        kind = kind,
        snapshotID = snapshotID,
        revision = revision,
        contentHash = contentHash,
        envelopeJson = envelopeJson
    )

    private fun FullAccountCheckpointEntity.toEncoded() = EncodedFullAccountCheckpoint(
        ownerUID = ownerUID,
        snapshotID = snapshotID,
        revision = revision,
        contentHash = contentHash,
        envelopeJson = envelopeJson
    )

    private companion object {
        const val KIND_PENDING = "pending"
        const val KIND_ACKNOWLEDGED = "acknowledged"
    }
}
