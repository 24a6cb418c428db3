/*
 * Encrypts an account snapshot into a checkpoint row and decrypts it back, checking that the row
 * and its contents agree. encode validates the snapshot, turns it into canonical JSON with the
 * vault repository's Json settings, and encrypts it with the account key and the snapshot's
 * generatedAt. It then stores owner, snapshot ID, revision and content hash in plain fields beside
 * the envelope JSON. decode needs the same owner and key, and it zeroes the decrypted bytes
 * whether parsing succeeds or throws. Both directions hash through the repository's
 * snapshotContentHash, so a row written here always passes its own check.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV4
import com.welvinix.core.security.AccountSyncEnvelope
import com.welvinix.core.security.AccountSyncEnvelopeCodec

/**
 * Keeps sync checkpoints encrypted at rest with the account key: the stored envelope is the same
 * account-data v2 envelope the server receives, over the snapshot's canonical JSON.
 */
class FullAccountSyncCheckpointCodec(
    private val envelopeCodec: AccountSyncEnvelopeCodec = AccountSyncEnvelopeCodec(),
) {
    fun encode(snapshot: AccountSnapshotV4, accountKey: String): EncodedFullAccountCheckpoint {
        // validate() runs before anything is serialized, so whatever it rejects throws and no
        // envelope is produced.
        snapshot.validate()
        // The snapshot becomes a JsonElement first and CanonicalJson then writes its text, so
        // equal snapshots always give the same plaintext bytes.
        val plaintext = CanonicalJson.encode(
            FullAccountSnapshotVaultRepository.fullAccountJson.encodeToJsonElement(AccountSnapshotV4.serializer(), snapshot),
        )
        val envelope = envelopeCodec.encrypt(accountKey, plaintext.encodeToByteArray(), snapshot.generatedAt)
        // The plain fields copy the snapshot, so decode can compare the decrypted content against
        // them.
        return EncodedFullAccountCheckpoint(
            ownerUID = snapshot.ownerUID,
            snapshotID = snapshot.snapshotID,
            revision = snapshot.revision,
            contentHash = contentHash(snapshot),
            envelopeJson = syncJson.encodeToString(AccountSyncEnvelope.serializer(), envelope),
        )
    }

    /**
     * The decrypted snapshot must be the one the row describes: same owner, ID, revision and
     * content hash.
     */
    fun decode(encoded: EncodedFullAccountCheckpoint, ownerUID: String, accountKey: String): AccountSnapshotV4 {
        // The owner is checked before any decryption, so a row of another owner fails without the
        // key ever being used.
        require(encoded.ownerUID == ownerUID) { "full-snapshot/checkpoint-corrupt" }
        val envelope = syncJson.decodeFromString(AccountSyncEnvelope.serializer(), encoded.envelopeJson)
        val plaintext = envelopeCodec.decrypt(accountKey, envelope)
        // The try starts only after decrypt has returned, so only a buffer that actually holds
        // plaintext gets zeroed.
        try {
            val snapshot = FullAccountSnapshotVaultRepository.fullAccountJson
                .decodeFromString(AccountSnapshotV4.serializer(), plaintext.decodeToString())
            // Any single mismatch among owner, ID, revision and recomputed hash throws
            // IllegalArgumentException with the same code as the owner check.
            require(
                snapshot.ownerUID == ownerUID && snapshot.snapshotID == encoded.snapshotID &&
                    snapshot.revision == encoded.revision && contentHash(snapshot) == encoded.contentHash,
            ) { "full-snapshot/checkpoint-corrupt" }
            return snapshot
        } finally {
            // Runs on success and on failure, so the decrypted JSON bytes are wiped before decode
            // returns or throws.
            plaintext.fill(0)
        }
    }

    /**
     * Shared by encode and decode, so the stored hash and the recomputed hash always come from the
     * same function.
     */
    fun contentHash(snapshot: AccountSnapshotV4): String = FullAccountSnapshotVaultRepository.snapshotContentHash(snapshot)
}
