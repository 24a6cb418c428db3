/*
 * Keeps at most one pending full-account snapshot upload per owner in the Room database, storing
 * its header row and decoded ciphertext chunks, and rebuilds the network requests from those rows
 * on demand. enqueue and supersedePending write a header in state "prepared" together with its
 * chunks. markUploading, markRetry and markCommitted then move that header between states, and
 * committing deletes its chunks. pending reloads a header and its chunks and checks counts,
 * indexes, sizes, hashes and the manifest hash again, so bad rows throw rather than being sent.
 * Every public method does its reads and writes inside one withTransaction block.
 */
package com.welvinix.core.data.sync

import androidx.room.withTransaction
import com.welvinix.core.data.local.FullAccountUploadChunkEntity
import com.welvinix.core.data.local.FullAccountUploadEntity
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.network.FullAccountChunkUploadRequest
import com.welvinix.core.network.FullAccountUploadRequest
import java.security.MessageDigest
import java.time.Clock
import java.time.Instant
import java.util.Base64

class FullAccountUploadQueueRepository(
    private val database: MiPrograDatabase,
    private val clock: Clock = Clock.systemUTC(),
) : FullAccountUploadQueue {
    /**
     * Returns true only when a new upload is inserted. A replay of a stored requestId returns
     * false if the owner, header and (unless committed) chunks all match exactly; any difference
     * throws idempotency-conflict.
     */
    override suspend fun enqueue(ownerUID: String, prepared: PreparedFullAccountUpload): Boolean =
        database.withTransaction {
            val dao = database.fullAccountDao()
            val existing = dao.upload(prepared.request.requestId)
            if (existing != null) {
                require(existing.ownerUID == ownerUID && existing.matches(prepared.request)) {
                    "full-snapshot/idempotency-conflict"
                }
                // A committed upload's chunks were deleted by markCommitted, so only its header
                // can be compared.
                if (existing.state == "committed") return@withTransaction false
                require(dao.uploadChunks(existing.requestID).matches(prepared.chunks)) { "full-snapshot/idempotency-conflict" }
                return@withTransaction false
            }
            // check throws IllegalStateException here, unlike the IllegalArgumentException that
            // require throws for conflicts.
            check(dao.pendingUpload(ownerUID) == null) { "full-snapshot/upload-already-pending" }
            val now = Instant.now(clock).toString()
            dao.insertUpload(prepared.request.toEntity(ownerUID, now))
            // Each chunk's toEntity throws if its decoded bytes do not hash to the declared value,
            // which aborts the transaction and rolls back the header insert above.
            dao.insertUploadChunks(prepared.chunks.map { it.toEntity() })
            true
        }

    /**
     * Returns null when the owner has no pending upload; throws if the stored rows fail any check
     * in toPrepared.
     */
    override suspend fun pending(ownerUID: String): PreparedFullAccountUpload? = database.withTransaction {
        val dao = database.fullAccountDao()
        val upload = dao.pendingUpload(ownerUID) ?: return@withTransaction null
        require(upload.ownerUID == ownerUID)
        upload.toPrepared(dao.uploadChunks(upload.requestID))
    }

    /**
     * Replaces the pending upload only if it is still expectedRequestID, so a caller working from
     * a stale read fails with pending-upload-changed instead of overwriting a newer upload. The
     * new requestId must not exist in any state, committed included.
     */
    override suspend fun supersedePending(
        ownerUID: String,
        expectedRequestID: String,
        prepared: PreparedFullAccountUpload,
    ) {
        database.withTransaction {
            val dao = database.fullAccountDao()
            val existing = requireNotNull(dao.pendingUpload(ownerUID)) { "full-snapshot/missing-pending-upload" }
            require(existing.ownerUID == ownerUID && existing.requestID == expectedRequestID) {
                "full-snapshot/pending-upload-changed"
            }
            require(dao.upload(prepared.request.requestId) == null) { "full-snapshot/idempotency-conflict" }

            dao.deleteUploadChunks(existing.requestID)
            dao.deleteUpload(existing.requestID)
            val now = Instant.now(clock).toString()
            dao.insertUpload(prepared.request.toEntity(ownerUID, now))
            dao.insertUploadChunks(prepared.chunks.map { it.toEntity() })
        }
    }

    /**
     * Passes an attempt increment of 1 and clears the error code; markRetry passes 0.
     */
    override suspend fun markUploading(requestID: String) =
        state(requestID, "uploading", attemptIncrement = 1, errorCode = null)

    /**
     * take(120) keeps at most the first 120 characters, so a 300-character code is stored as its
     * first 120.
     */
    override suspend fun markRetry(requestID: String, errorCode: String) =
        state(requestID, "retry", attemptIncrement = 0, errorCode = errorCode.take(120))

    override suspend fun markCommitted(requestID: String) {
        database.withTransaction {
            val dao = database.fullAccountDao()
            // The header stays in storage after commit so enqueue can still answer replays, while
            // its ciphertext chunks are removed in the same transaction.
            dao.updateUploadState(requestID, "committed", 0, Instant.now(clock).toString(), null)
            dao.deleteUploadChunks(requestID)
        }
    }

    /**
     * Throws if the row is missing or already committed, so a committed upload can never go back
     * to uploading or retry.
     */
    private suspend fun state(requestID: String, next: String, attemptIncrement: Int, errorCode: String?) {
        database.withTransaction {
            val dao = database.fullAccountDao()
            val current = requireNotNull(dao.upload(requestID))
            require(current.state != "committed")
            dao.updateUploadState(requestID, next, attemptIncrement, Instant.now(clock).toString(), errorCode)
        }
    }

    /**
     * A new header always starts in "prepared" with zero attempts, and createdAt is the ISO-8601
     * string of the injected clock's instant.
     */
    private fun FullAccountUploadRequest.toEntity(ownerUID: String, now: String) = FullAccountUploadEntity(
        requestID = requestId,
        ownerUID = ownerUID,
        snapshotID = snapshotID,
        syncEpoch = syncEpoch,
        expectedRevision = expectedRevision,
        contentHash = contentHash,
        chunkManifestHash = chunkManifestHash,
        chunkCount = chunkCount,
        ciphertextByteCount = ciphertextByteCount,
        sourceInstallationID = sourceInstallationID,
        cipherFormat = cipherFormat,
        state = "prepared",
        attemptCount = 0,
        createdAt = now,
        lastAttemptAt = null,
        lastErrorCode = null,
    )

    private fun FullAccountChunkUploadRequest.toEntity(): FullAccountUploadChunkEntity {
        val ciphertext = decode(ciphertextBase64Url)
        // Compares lowercase hex exactly, so a declared hash in uppercase hex is rejected.
        require(ciphertext.sha256() == ciphertextSHA256)
        return FullAccountUploadChunkEntity(requestId, chunkIndex, ciphertext, ciphertextSHA256, ciphertext.size)
    }

    private fun FullAccountUploadEntity.toPrepared(chunks: List<FullAccountUploadChunkEntity>): PreparedFullAccountUpload {
        require(chunks.size == chunkCount)
        // Indexes must be exactly 0 to chunkCount-1 in order; with chunkCount 3, the list must be
        // [0, 1, 2]. Chunks returned out of order therefore throw.
        require(chunks.map { it.chunkIndex } == (0 until chunkCount).toList())
        require(chunks.sumOf { it.byteCount.toLong() } == ciphertextByteCount)
        chunks.forEach {
            require(it.byteCount == it.ciphertext.size)
            require(it.ciphertext.sha256() == it.ciphertextSHA256)
        }
        // Builds one "index:hash:bytes" line per chunk, joined with newlines and no trailing
        // newline, for example "0:h0:4096\n1:h1:100". The result must hash to the stored
        // chunkManifestHash.
        val manifest = chunks.joinToString("\n") { "${it.chunkIndex}:${it.ciphertextSHA256}:${it.byteCount}" }
        require(CanonicalJson.sha256(manifest) == chunkManifestHash)
        val request = FullAccountUploadRequest(
            requestId = requestID,
            snapshotID = snapshotID,
            syncEpoch = syncEpoch,
            expectedRevision = expectedRevision,
            contentHash = contentHash,
            chunkManifestHash = chunkManifestHash,
            chunkCount = chunkCount,
            ciphertextByteCount = ciphertextByteCount,
            sourceInstallationID = sourceInstallationID,
            cipherFormat = cipherFormat,
        )
        return PreparedFullAccountUpload(
            request,
            chunks.map {
                require(it.byteCount == it.ciphertext.size)
                FullAccountChunkUploadRequest(
                    requestId = requestID,
                    chunkIndex = it.chunkIndex,
                    ciphertextBase64Url = encode(it.ciphertext),
                    ciphertextSHA256 = it.ciphertextSHA256,
                )
            },
        )
    }

    /**
     * Compares every header field except ownerUID, which callers check separately, and the local
     * state, attempt, timestamp and error fields.
     */
    private fun FullAccountUploadEntity.matches(request: FullAccountUploadRequest): Boolean =
        requestID == request.requestId && snapshotID == request.snapshotID && syncEpoch == request.syncEpoch &&
            expectedRevision == request.expectedRevision && contentHash == request.contentHash &&
            chunkManifestHash == request.chunkManifestHash && chunkCount == request.chunkCount &&
            ciphertextByteCount == request.ciphertextByteCount && sourceInstallationID == request.sourceInstallationID &&
            cipherFormat == request.cipherFormat

    /**
     * zip pairs the lists by position, so the same chunks in a different order do not match.
     * Incoming ciphertext is decoded with the strict decode and compared byte for byte.
     */
    private fun List<FullAccountUploadChunkEntity>.matches(chunks: List<FullAccountChunkUploadRequest>): Boolean =
        size == chunks.size && zip(chunks).all { (entity, request) ->
            entity.requestID == request.requestId && entity.chunkIndex == request.chunkIndex &&
                entity.ciphertextSHA256 == request.ciphertextSHA256 &&
                entity.ciphertext.contentEquals(decode(request.ciphertextBase64Url))
        }

    /**
     * Produces 64 lowercase hex characters, two per digest byte.
     */
    private fun ByteArray.sha256(): String = MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }

    private fun encode(value: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(value)

    // Accepts only canonical unpadded base64url: re-encoding must reproduce the input exactly.
    private fun decode(value: String): ByteArray {
        require(value.isNotEmpty() && !value.contains('=') && value.none(Char::isWhitespace))
        // The round trip rejects input with nonzero leftover bits. For example, "AB" decodes to
        // one zero byte, which re-encodes as "AA".
        return Base64.getUrlDecoder().decode(value).also { require(encode(it) == value) }
    }
}
