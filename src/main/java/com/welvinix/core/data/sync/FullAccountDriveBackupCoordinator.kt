/*
 * Backs up the local private files of an account export to Google Drive and returns a snapshot
 * whose manifest points at the uploaded, verified objects. backUp checks the snapshot and export
 * against the manifest, then loads or builds an encrypted transfer queue in a batch directory
 * derived from the owner and snapshot. It then drives each queue entry through reserve, upload,
 * verify states. Every state change goes through transition, which saves the queue with the
 * account key before the caller acts, so an interrupted run resumes from the last saved state.
 * Once all entries are VERIFIED, the manifest's storage is rewritten to Drive bindings and the
 * local ciphertext files are deleted.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV4
import com.welvinix.core.model.contracts.PrivateFileManifest
import com.welvinix.core.model.contracts.PrivateFileStorage
import com.welvinix.core.model.contracts.PrivateManifestFile
import com.welvinix.core.network.drive.DriveBinaryClient
import com.welvinix.core.network.drive.DriveObjectVerification
import com.welvinix.core.network.drive.DriveUploadProgress
import com.welvinix.core.network.drive.DriveUploadProtocol
import com.welvinix.core.network.drive.DriveUploadStart
import com.welvinix.core.network.drive.GoogleDriveAccessGrant
import com.welvinix.core.security.PrivateFileCipherContext
import com.welvinix.core.security.PrivateFileStreamingCipher
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.Base64
import kotlin.math.min

/**
 * rootDirectory holds one batch subdirectory per owner and snapshot pair; the cipher can be
 * replaced through the constructor.
 */
class FullAccountDriveBackupCoordinator(
    private val rootDirectory: Path,
    private val drive: DriveBinaryClient,
    private val cipher: PrivateFileStreamingCipher = PrivateFileStreamingCipher(),
) {
    /**
     * Throws on invalid input or a conflicting saved queue. It returns Retry or
     * AuthorizationOrQuotaRequired when an upload has to stop early, with that entry's state
     * already saved for the next call.
     */
    suspend fun backUp(
        exported: FullAccountInitialExport,
        accountKey: String,
        grant: GoogleDriveAccessGrant,
    ): FullAccountDriveBackupResult {
        val snapshot = exported.snapshot
        snapshot.validate()
        val manifest = PrivateFileManifest.decode(snapshot.privateFileManifest.toString(), snapshot.ownerUID)
        checkExport(exported, manifest)
        // With nothing to upload, the unchanged snapshot is returned before the key is decoded or
        // Drive is contacted, so a malformed key goes unnoticed in that case.
        if (exported.sourceFiles.isEmpty()) return FullAccountDriveBackupResult.Ready(snapshot)
        // The key must decode from URL-safe Base64 to exactly 32 bytes, otherwise
        // invalid-account-key is thrown.
        val key = accountKeyBytes(accountKey)
        // The connectionID fetched here is written into every new Drive binding built below.
        val connection = drive.connectionMetadata(grant.accessToken)
        // The name depends only on owner UID and snapshot ID, so a repeated call for the same
        // snapshot finds the same directory and its saved queue.
        val batchDirectory = rootDirectory.resolve(batchName(snapshot))
        Files.createDirectories(batchDirectory)
        // The check comes after creation, so a path that already existed as a symbolic link or a
        // non-directory is rejected.
        require(Files.isDirectory(batchDirectory, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(batchDirectory)) {
            "full-account-drive/unsafe-directory"
        }
        val store = PrivateFileTransferQueueStore(batchDirectory.resolve("queue.mpg"))
        // Resume a previously persisted queue for this batch, or encrypt and reserve everything anew.
        var queue = store.load(snapshot.ownerUID, key) ?: makeQueue(
            exported, manifest, batchDirectory, key, grant.accessToken,
        )
        // This also runs on a freshly built queue, but its real job is to reject a saved queue
        // from another epoch or revision, or one whose ciphertext files changed.
        validateQueue(queue, exported, manifest, batchDirectory)
        // Saving before any upload keeps the Drive object reservations from makeQueue even if the
        // process stops during the first transfer.
        store.save(queue, key)
        // The ID list is taken once. Because upload saves its changes to the store rather than to
        // this variable, the queue is reloaded after each entry finishes.
        for (transferID in queue.entries.map(PrivateFileTransferEntry::transferID)) {
            when (upload(transferID, queue, store, batchDirectory, key, grant.accessToken)) {
                UploadOutcome.Ready -> queue = requireNotNull(store.load(snapshot.ownerUID, key))
                UploadOutcome.Retry -> return FullAccountDriveBackupResult.Retry
                UploadOutcome.AuthorizationRequired ->
                    return FullAccountDriveBackupResult.AuthorizationOrQuotaRequired
            }
        }
        // Reaching this line means every upload returned Ready, so this requirement restates what
        // the loop already ensured.
        require(queue.entries.all { it.state == PrivateFileTransferState.VERIFIED }) {
            "full-account-drive/incomplete"
        }
        // Files already stored on Drive keep their bindings. Queue entries are added with putAll,
        // so a fileID present in both gets the new binding.
        val driveBindings = manifest.files.mapNotNull { file ->
            (file.storage as? PrivateFileStorage.GoogleDrive)?.let { file.fileID to it }
        }.toMap().toMutableMap()
        driveBindings.putAll(
            queue.entries.associate { entry ->
                entry.fileID to PrivateFileStorage.GoogleDrive(
                    connectionID = connection.connectionID,
                    objectID = entry.reservedObjectID,
                    cipherFormat = "AES256_GCM_HKDF_SHA256_1MB_V1",
                    ciphertextSHA256 = entry.ciphertextSHA256,
                    ciphertextByteCount = entry.ciphertextByteCount,
                )
            },
        )
        val updated = snapshot.copy(
            privateFileManifest = manifest.replacingStorageWithVerifiedDriveObjects(driveBindings),
        )
        // The updated snapshot is validated before anything is deleted, so a failure here leaves
        // the ciphertext files in place for another attempt.
        updated.validate()
        // Only the per-object ciphertext files are removed; the batch directory and queue.mpg
        // stay.
        queue.entries.forEach { entry ->
            Files.deleteIfExists(batchDirectory.resolve(entry.ciphertextObjectName))
        }
        return FullAccountDriveBackupResult.Ready(updated)
    }

    /**
     * Sources are sorted by fileID, so reservations and entries follow a stable order. Each file
     * gets a reserved Drive object, and its ciphertext is written under that object's ID in the
     * batch directory.
     */
    private suspend fun makeQueue(
        exported: FullAccountInitialExport,
        manifest: PrivateFileManifest,
        directory: Path,
        masterKey: ByteArray,
        accessToken: String,
    ): PrivateFileTransferQueue {
        val manifestFiles = manifest.files.associateBy(PrivateManifestFile::fileID)
        val entries = mutableListOf<PrivateFileTransferEntry>()
        try {
            exported.sourceFiles.sortedBy(FullAccountSourceFile::fileID).forEach { source ->
                val descriptor = requireNotNull(manifestFiles[source.fileID])
                require(
                    descriptor.plaintextSHA256 == source.plaintextSHA256 &&
                        descriptor.byteCount == source.byteCount &&
                        descriptor.category == source.category,
                )
                val objectID = drive.reserveObject(accessToken)
                val ciphertextName = "$objectID.mpg"
                // The cipher context binds owner, sync epoch, fileID, plaintext hash and size, and
                // the recorded ciphertext hash and size come from this result.
                val encrypted = cipher.encrypt(
                    source = source.source,
                    destination = directory.resolve(ciphertextName),
                    masterKey = masterKey,
                    context = PrivateFileCipherContext(
                        ownerUID = exported.snapshot.ownerUID,
                        epoch = exported.snapshot.syncEpoch,
                        fileID = source.fileID,
                        plaintextSHA256 = source.plaintextSHA256,
                        byteCount = source.byteCount,
                    ),
                )
                entries += PrivateFileTransferEntry(
                    transferID = transferID(exported.snapshot.snapshotID, source.fileID),
                    fileID = source.fileID,
                    reservedObjectID = objectID,
                    ciphertextObjectName = ciphertextName,
                    ciphertextSHA256 = encrypted.ciphertextSHA256,
                    ciphertextByteCount = encrypted.ciphertextByteCount,
                )
            }
            return PrivateFileTransferQueue(
                ownerUID = exported.snapshot.ownerUID,
                epoch = exported.snapshot.syncEpoch,
                revision = exported.snapshot.revision,
                entries = entries,
            )
        } catch (error: Exception) {
            // Remove the ciphertext files written so far before propagating the failure.
            entries.forEach { Files.deleteIfExists(directory.resolve(it.ciphertextObjectName)) }
            throw error
        }
    }

    /**
     * The exported IDs must equal exactly the manifest's Local-storage files. For example, a
     * manifest with Local a, b and Drive c needs an export of a and b.
     */
    private fun checkExport(exported: FullAccountInitialExport, manifest: PrivateFileManifest) {
        val declared = manifest.files.filter { it.storage is PrivateFileStorage.Local }.map { it.fileID }.toSet()
        val exportedIDs = exported.sourceFiles.map(FullAccountSourceFile::fileID).toSet()
        require(exportedIDs == declared) { "full-account-drive/incomplete-export" }
        // The set comparison alone would accept an export of a, a, b; this count check rejects the
        // duplicate.
        require(exported.sourceFiles.map(FullAccountSourceFile::fileID).distinct().size == exported.sourceFiles.size)
    }

    /**
     * Ties a queue to the current snapshot by owner, epoch, revision and fileID set. Every
     * unverified entry must still have its ciphertext file as a regular, non-symlinked file with
     * the recorded size and hash.
     */
    private fun validateQueue(
        queue: PrivateFileTransferQueue,
        exported: FullAccountInitialExport,
        manifest: PrivateFileManifest,
        directory: Path,
    ) {
        require(
            queue.ownerUID == exported.snapshot.ownerUID &&
                queue.epoch == exported.snapshot.syncEpoch &&
                queue.revision == exported.snapshot.revision &&
                queue.entries.map(PrivateFileTransferEntry::fileID).toSet() ==
                exported.sourceFiles.map(FullAccountSourceFile::fileID).toSet()
        ) { "full-account-drive/queue-conflict" }
        // VERIFIED entries are skipped because no further upload reads their local ciphertext.
        queue.entries.filter { it.state != PrivateFileTransferState.VERIFIED }.forEach { entry ->
            val path = directory.resolve(entry.ciphertextObjectName)
            require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(path)) {
                "full-account-drive/encrypted-file-missing"
            }
            // The size is compared first, so a size mismatch fails without hashing the whole file.
            require(Files.size(path) == entry.ciphertextByteCount && sha256(path) == entry.ciphertextSHA256) {
                "full-account-drive/encrypted-file-corrupt"
            }
        }
    }

    // Drives one transfer entry through its state machine, persisting every transition, up to a fixed step budget.
    private suspend fun upload(
        transferID: String,
        initialQueue: PrivateFileTransferQueue,
        store: PrivateFileTransferQueueStore,
        directory: Path,
        masterKey: ByteArray,
        accessToken: String,
    ): UploadOutcome {
        // Each iteration looks up the entry again in the latest queue returned by transition, so
        // the state used is the one just saved.
        var queue = initialQueue
        // Each step covers one state visit; chunk uploads chained inside handleProgress share a
        // single step. Using all 4,096 steps throws retry-limit.
        repeat(MAXIMUM_STEPS_PER_FILE) {
            val entry = requireNotNull(queue.entries.firstOrNull { it.transferID == transferID })
            val protocol = DriveUploadProtocol(entry.reservedObjectID, entry.ciphertextByteCount)
            when (entry.state) {
                PrivateFileTransferState.VERIFIED -> return UploadOutcome.Ready
                PrivateFileTransferState.RESERVED,
                PrivateFileTransferState.RETRY,
                PrivateFileTransferState.AUTHORIZATION_REQUIRED -> {
                    // A saved session URL is reused so the upload continues where the server left
                    // off instead of starting a new session.
                    val storedSession = entry.sessionURL
                    if (storedSession != null) {
                        queue = transition(queue, store, masterKey, transferID, PrivateFileTransferState.UPLOADING, entry.confirmedOffset, storedSession)
                    } else {
                        when (val start = drive.start(protocol, accessToken)) {
                            is DriveUploadStart.Session -> {
                                queue = transition(queue, store, masterKey, transferID, PrivateFileTransferState.UPLOADING, entry.confirmedOffset, start.url)
                            }
                            DriveUploadStart.ReconcileReservedObject -> {
                                // On ReconcileReservedObject no bytes are sent; the entry goes
                                // straight to verification and its session is cleared.
                                queue = transition(queue, store, masterKey, transferID, PrivateFileTransferState.VERIFYING, entry.confirmedOffset, null)
                            }
                            DriveUploadStart.Retry -> {
                                // The returned queue is not needed because the method returns
                                // right away; the RETRY state has already been saved by
                                // transition.
                                transition(queue, store, masterKey, transferID, PrivateFileTransferState.RETRY, entry.confirmedOffset, null)
                                return UploadOutcome.Retry
                            }
                            DriveUploadStart.AuthorizationOrQuotaRequired -> {
                                transition(queue, store, masterKey, transferID, PrivateFileTransferState.AUTHORIZATION_REQUIRED, entry.confirmedOffset, null)
                                return UploadOutcome.AuthorizationRequired
                            }
                        }
                    }
                }
                PrivateFileTransferState.UPLOADING -> {
                    // Every transition into UPLOADING passes a non-null session, so this lookup
                    // relies on that.
                    val session = requireNotNull(entry.sessionURL)
                    // The server's reported status decides the next offset; the locally saved
                    // confirmedOffset is not used to pick where to resume.
                    val status = drive.queryStatus(protocol, session, accessToken)
                    handleProgress(
                        status, entry, protocol, session, queue, store,
                        directory, masterKey, accessToken,
                    ).let { (updated, outcome) ->
                        queue = updated
                        if (outcome != null) return outcome
                    }
                }
                PrivateFileTransferState.VERIFYING -> {
                    when (drive.verifyObject(protocol, entry.ciphertextSHA256, accessToken)) {
                        DriveObjectVerification.Verified -> {
                            // On Verified, the confirmed offset is set to the full ciphertext
                            // size.
                            queue = transition(queue, store, masterKey, transferID, PrivateFileTransferState.VERIFIED, entry.ciphertextByteCount, null)
                        }
                        DriveObjectVerification.Mismatch -> {
                            // A mismatch is thrown without saving a transition, so the entry stays
                            // VERIFYING and the next run verifies it again.
                            throw FullAccountDriveBackupException("object-mismatch")
                        }
                        DriveObjectVerification.AuthorizationOrQuotaRequired -> {
                            transition(queue, store, masterKey, transferID, PrivateFileTransferState.AUTHORIZATION_REQUIRED, entry.confirmedOffset, entry.sessionURL)
                            return UploadOutcome.AuthorizationRequired
                        }
                        DriveObjectVerification.Absent,
                        DriveObjectVerification.ChecksumPending,
                        DriveObjectVerification.Retry -> {
                            // These outcomes save RETRY and keep the session URL, so the next run
                            // goes back to UPLOADING and queries that session.
                            transition(queue, store, masterKey, transferID, PrivateFileTransferState.RETRY, entry.confirmedOffset, entry.sessionURL)
                            return UploadOutcome.Retry
                        }
                    }
                }
            }
        }
        throw FullAccountDriveBackupException("retry-limit")
    }

    /**
     * Returns the updated queue and an outcome, or null when the upload loop should take another
     * step. NextChunk calls itself with the response of each chunk upload, so a chain over a 100
     * MiB ciphertext nests about 100 calls.
     */
    private suspend fun handleProgress(
        progress: DriveUploadProgress,
        entry: PrivateFileTransferEntry,
        protocol: DriveUploadProtocol,
        session: String,
        queue: PrivateFileTransferQueue,
        store: PrivateFileTransferQueueStore,
        directory: Path,
        masterKey: ByteArray,
        accessToken: String,
    ): Pair<PrivateFileTransferQueue, UploadOutcome?> = when (progress) {
        is DriveUploadProgress.NextChunk -> {
            val bytes = readChunk(
                directory.resolve(entry.ciphertextObjectName),
                progress.offset,
                entry.ciphertextByteCount,
            )
            handleProgress(
                drive.uploadChunk(protocol, session, accessToken, progress.offset, bytes),
                entry, protocol, session, queue, store, directory, masterKey, accessToken,
            )
        }
        // Returns the queue unchanged with no outcome, so the next loop step queries the session
        // status again.
        DriveUploadProgress.QueryStatus -> queue to null
        DriveUploadProgress.VerifyObject -> {
            // Records the full ciphertext size as confirmed and keeps the session, then lets the
            // loop's VERIFYING branch check the object.
            transition(queue, store, masterKey, entry.transferID, PrivateFileTransferState.VERIFYING, entry.ciphertextByteCount, session) to null
        }
        DriveUploadProgress.ReconcileReservedObject -> {
            transition(queue, store, masterKey, entry.transferID, PrivateFileTransferState.VERIFYING, entry.confirmedOffset, null) to null
        }
        DriveUploadProgress.RetryFromStatus -> {
            transition(queue, store, masterKey, entry.transferID, PrivateFileTransferState.RETRY, entry.confirmedOffset, session) to UploadOutcome.Retry
        }
        DriveUploadProgress.AuthorizationOrQuotaRequired -> {
            transition(queue, store, masterKey, entry.transferID, PrivateFileTransferState.AUTHORIZATION_REQUIRED, entry.confirmedOffset, session) to UploadOutcome.AuthorizationRequired
        }
    }

    /**
     * Saves each new queue immediately after advance, so the saved state is never behind the
     * in-memory state a caller continues with.
     */
    private fun transition(
        queue: PrivateFileTransferQueue,
        store: PrivateFileTransferQueueStore,
        masterKey: ByteArray,
        transferID: String,
        state: PrivateFileTransferState,
        offset: Long,
        session: String?,
    ): PrivateFileTransferQueue = queue.advance(transferID, state, offset, session).also { store.save(it, masterKey) }

    /**
     * Reads the chunk at offset: min(1 MiB, total - offset) bytes. For example, total 2,621,440
     * and offset 2,097,152 give 524,288 bytes. An offset at or past the total fails the count
     * requirement.
     */
    private fun readChunk(file: Path, offset: Long, total: Long): ByteArray {
        val count = min(CHUNK_BYTES.toLong(), total - offset).toInt()
        require(count > 0)
        val buffer = ByteBuffer.allocate(count)
        FileChannel.open(file, StandardOpenOption.READ).use { channel ->
            channel.position(offset)
            // A single read may return fewer bytes, so reading repeats until the buffer is full.
            // An end of file before that fails the requirement.
            while (buffer.hasRemaining()) require(channel.read(buffer) >= 0)
        }
        return buffer.array()
    }

    /**
     * Any decode error or wrong length becomes the same invalid-account-key exception, and the
     * original cause is not attached.
     */
    private fun accountKeyBytes(value: String): ByteArray = try {
        Base64.getUrlDecoder().decode(value).also { require(it.size == 32) }
    } catch (error: Exception) {
        throw FullAccountDriveBackupException("invalid-account-key")
    }

    /**
     * Keeps the first 32 hex characters (128 bits) of the hash. The NUL separator keeps pairs such
     * as ab plus c and a plus bc from hashing the same input.
     */
    private fun batchName(snapshot: AccountSnapshotV4): String =
        "batch-" + sha256("${snapshot.ownerUID}\u0000${snapshot.snapshotID}".toByteArray(Charsets.UTF_8)).take(32)

    /**
     * Uses the same NUL-separated hashing and keeps 48 hex characters (192 bits).
     */
    private fun transferID(snapshotID: String, fileID: String): String =
        "transfer:" + sha256("$snapshotID\u0000$fileID".toByteArray(Charsets.UTF_8)).take(48)

    /**
     * Hashes the file in 1 MiB reads and returns lowercase hex, the format that validateQueue
     * compares against the recorded ciphertext hash.
     */
    private fun sha256(path: Path): String = Files.newInputStream(path).use { stream ->
        MessageDigest.getInstance("SHA-256").also { digest ->
            val buffer = ByteArray(1024 * 1024)
            while (true) {
                val count = stream.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }.digest().joinToString("") { "%02x".format(it) }
    }

    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it) }

    /**
     * These are internal upload results; backUp maps them to the public result types.
     */
    private sealed interface UploadOutcome {
        data object Ready : UploadOutcome
        data object Retry : UploadOutcome
        data object AuthorizationRequired : UploadOutcome
    }

    private companion object {
        /**
         * The upper bound on the bytes readChunk reads for one chunk upload.
         */
        const val CHUNK_BYTES: Int = 1024 * 1024
        const val MAXIMUM_STEPS_PER_FILE: Int = 4_096
    }
}
