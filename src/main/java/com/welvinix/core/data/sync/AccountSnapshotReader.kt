/*
 * Decrypts a loaded account envelope into a snapshot, either converting legacy content or decoding
 * a hash-checked version 3 snapshot, and zeroes the plaintext afterwards.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV3
import com.welvinix.core.network.AccountDataEnvelope
import com.welvinix.core.security.AccountSyncEnvelope
import com.welvinix.core.security.AccountSyncEnvelopeCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object AccountSnapshotReader {
    // Loaded envelopes without revision, schema version or content hash predate versioned snapshots.
    fun isLegacyMetadata(remote: AccountDataEnvelope): Boolean =
        remote.status == "loaded" && remote.revision == 0L && remote.schemaVersion == 0 && remote.contentHash.isEmpty()

    suspend fun read(
        remote: AccountDataEnvelope,
        key: String,
        owner: String,
        codec: AccountSyncEnvelopeCodec,
    ): ReadAccountSnapshot = withContext(Dispatchers.Default) {
        // Any other status fails with IllegalArgumentException before decryption is attempted.
        require(remote.status == "loaded")
        val data = requireNotNull(remote.encryptedData)
        // A missing, non-integer or non-2 version field rejects the envelope as unsupported.
        if (data["version"]?.jsonPrimitive?.intOrNull != 2) throw UnsupportedRecoveryFormat()
        val envelope = syncJson.decodeFromJsonElement<AccountSyncEnvelope>(data)
        val decrypted = codec.decrypt(key, envelope)
        try {
            val json = syncJson.parseToJsonElement(decrypted.decodeToString()).jsonObject
            // Legacy handling requires both the pre-versioning metadata and no format field in the
            // decrypted JSON.
            val isLegacy = isLegacyMetadata(remote) && json["format"] == null
            val snapshot = when {
                isLegacy -> LegacyAccountSnapshotAdapter.convert(json, owner, remote.updatedAt)
                json["format"]?.jsonPrimitive?.content == "mi-progra-account-snapshot" -> {
                    require(remote.schemaVersion == 3 && remote.revision >= 1)
                    // Hashing the canonical form makes this check independent of key order in the
                    // decrypted JSON.
                    require(CanonicalJson.sha256(json) == remote.contentHash) { "Recovery integrity check failed" }
                    syncJson.decodeFromJsonElement<AccountSnapshotV3>(json)
                }
                else -> throw UnsupportedRecoveryFormat()
            }
            // The preview is discarded, so this call only makes reading fail if planning the
            // snapshot throws.
            AccountRecoveryPlanner.preview(snapshot, owner, null, emptyList())
            ReadAccountSnapshot(snapshot, isLegacy)
        } finally {
            // Runs on success or failure, wiping the decrypted plaintext buffer.
            decrypted.fill(0)
        }
    }
}
