package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV4
import com.welvinix.core.network.FullAccountChunkUploadRequest
import com.welvinix.core.network.FullAccountSnapshotChunk
import com.welvinix.core.network.FullAccountSnapshotMetadata
import com.welvinix.core.network.FullAccountUploadRequest
import com.welvinix.core.security.AccountSyncEnvelope
import com.welvinix.core.security.AccountSyncEnvelopeCodec
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64

/**
 * Turns a v4 snapshot into the encrypted chunks the server stores, and back. The plaintext is the
 * snapshot's canonical JSON; the ciphertext is the JSON of an account-data v2 envelope, cut into
 * chunks of at most 1 MiB. The request carries the shared snapshot content hash.
 */
class FullAccountSnapshotTransferCodec(
    private val envelopeCodec: AccountSyncEnvelopeCodec = AccountSyncEnvelopeCodec(),
) {
    fun prepare(snapshot: AccountSnapshotV4, accountKey: String): PreparedFullAccountUpload {
        snapshot.validate()
        val plaintext = canonical(snapshot)
        val envelope = envelopeCodec.encrypt(accountKey, plaintext.encodeToByteArray(), snapshot.generatedAt)
        val ciphertext = syncJson.encodeToString(AccountSyncEnvelope.serializer(), envelope).encodeToByteArray()
        val pieces = (0 until ciphertext.size step CHUNK_BYTES).map { start ->
            ciphertext.copyOfRange(start, minOf(start + CHUNK_BYTES, ciphertext.size))
        }
        // The request ID is the snapshot's idempotency key, so a replayed upload of the same
        // snapshot reaches the server under the same request.
        val requestID = snapshot.idempotencyKey
        val chunks = pieces.mapIndexed { index, bytes ->
            FullAccountChunkUploadRequest(requestID, index, encode(bytes), sha256(bytes))
        }
        return PreparedFullAccountUpload(
            FullAccountUploadRequest(
                requestId = requestID,
                snapshotID = snapshot.snapshotID,
                syncEpoch = snapshot.syncEpoch,
                expectedRevision = snapshot.baseRevision,
                contentHash = FullAccountSnapshotVaultRepository.snapshotContentHash(snapshot),
                chunkManifestHash = manifestHash(pieces.mapIndexed { index, bytes -> Triple(index, sha256(bytes), bytes.size) }),
                chunkCount = chunks.size,
                ciphertextByteCount = ciphertext.size.toLong(),
                sourceInstallationID = snapshot.sourceInstallationID,
            ),
            chunks,
        )
    }

    /**
     * Every chunk must be the one the metadata announces, and the decrypted snapshot must be the
     * announced snapshot of this owner, with the announced content hash.
     */
    fun open(
        metadata: FullAccountSnapshotMetadata,
        chunks: List<FullAccountSnapshotChunk>,
        ownerUID: String,
        accountKey: String,
    ): AccountSnapshotV4 {
        require(chunks.size == metadata.chunkCount) { "full-snapshot/chunk-missing" }
        val ciphertext = ByteArrayOutputStream()
        val manifest = chunks.mapIndexed { index, chunk ->
            require(
                chunk.status == "ready" && chunk.chunkIndex == index &&
                    chunk.syncEpoch == metadata.syncEpoch && chunk.revision == metadata.revision,
            ) { "full-snapshot/chunk-mismatch" }
            val bytes = decode(chunk.ciphertextBase64Url)
            require(bytes.size == chunk.byteCount && sha256(bytes) == chunk.ciphertextSHA256) {
                "full-snapshot/chunk-integrity"
            }
            ciphertext.write(bytes)
            Triple(index, chunk.ciphertextSHA256, bytes.size)
        }
        require(
            ciphertext.size().toLong() == metadata.ciphertextByteCount &&
                manifestHash(manifest) == metadata.chunkManifestHash,
        ) { "full-snapshot/chunk-integrity" }
        val envelope = syncJson.decodeFromString(AccountSyncEnvelope.serializer(), ciphertext.toByteArray().decodeToString())
        val plaintext = envelopeCodec.decrypt(accountKey, envelope)
        try {
            val snapshot = FullAccountSnapshotVaultRepository.fullAccountJson
                .decodeFromString(AccountSnapshotV4.serializer(), plaintext.decodeToString())
            require(
                snapshot.ownerUID == ownerUID && snapshot.snapshotID == metadata.snapshotID &&
                    snapshot.syncEpoch == metadata.syncEpoch && snapshot.revision == metadata.revision &&
                    FullAccountSnapshotVaultRepository.snapshotContentHash(snapshot) == metadata.contentHash,
            ) { "full-snapshot/metadata-mismatch" }
            return snapshot
        } finally {
            plaintext.fill(0)
        }
    }

    private fun canonical(snapshot: AccountSnapshotV4): String = CanonicalJson.encode(
        FullAccountSnapshotVaultRepository.fullAccountJson.encodeToJsonElement(AccountSnapshotV4.serializer(), snapshot),
    )

    /**
     * One "index:sha256:bytes" line per chunk, joined by newlines, as the upload queue checks it.
     */
    private fun manifestHash(chunks: List<Triple<Int, String, Int>>): String =
        CanonicalJson.sha256(chunks.joinToString("\n") { (index, hash, size) -> "$index:$hash:$size" })

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun decode(value: String): ByteArray {
        require(value.isNotEmpty() && !value.contains('=') && value.none(Char::isWhitespace)) { "full-snapshot/chunk-integrity" }
        return Base64.getUrlDecoder().decode(value)
    }

    private companion object {
        const val CHUNK_BYTES = 1024 * 1024
    }
}
