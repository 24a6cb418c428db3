/*
 * Syncs one owner's whole account as a snapshot. prepareUpload validates a snapshot, encodes it
 * with the account key and queues it, and flushUpload pushes the pending request through the
 * reserve, chunk-upload and commit steps. pull downloads the remote head and then does one of
 * three things: reports it as current, merges a diverged pending upload three ways, or stages the
 * snapshot in the vault and promotes it. The upload queue, the optional checkpoint store (a
 * pending local copy plus an acknowledged base) and the vault carry state between these calls.
 * Each commit or pull acknowledges into the checkpoint store so that a later pull has a merge
 * base.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV4
import com.welvinix.core.model.contracts.PrivateFileManifest
import com.welvinix.core.model.contracts.PrivateFileStorage
import com.welvinix.core.network.FullAccountUploadRequest
import com.welvinix.core.network.WorkerApiException
import com.welvinix.core.security.AccountSyncKeyStore

/**
 * The collaborators are bound to a single ownerUID. Without checkpointStore, pull cannot merge a
 * diverged upload, and without privateFileInstaller it cannot apply a snapshot whose manifest
 * lists files.
 */
class FullAccountSyncCoordinator(
  private val ownerUID: String,
  private val remote: FullAccountSyncRemote,
  private val tokenProvider: FullAccountAccessTokenProvider,
  private val keyStore: AccountSyncKeyStore,
  private val vault: FullAccountSnapshotVault,
  private val uploadQueue: FullAccountUploadQueue,
  private val checkpointStore: FullAccountSyncCheckpointStore? = null,
  private val privateFileInstaller: FullAccountPrivateFileInstaller? = null,
  private val codec: FullAccountSnapshotTransferCodec = FullAccountSnapshotTransferCodec(),
) {
  /**
   * Returns true when a named earlier request was replaced, otherwise whatever enqueue returns.
   * require throws IllegalArgumentException on an owner mismatch, or when any manifest file uses
   * storage other than GoogleDrive.
   */
  suspend fun prepareUpload(snapshot: AccountSnapshotV4, supersededRequestID: String? = null): Boolean {
    require(snapshot.ownerUID == ownerUID) { "full-snapshot/owner-mismatch" }
    PrivateFileManifest.decode(
      source = snapshot.privateFileManifest.toString(),
      expectedOwnerUID = ownerUID,
    ).files.forEach { file ->
      require(file.storage is PrivateFileStorage.GoogleDrive) {
        "full-snapshot/private-files-not-portable"
      }
    }
    // The session is verified and a key fetched only when the key store has none, so once a key is
    // stored no network call is needed here.
    val key = keyStore.load(ownerUID) ?: accountKey(verifiedAccessToken())
    val upload = codec.prepare(snapshot, key)
    // Staging the exact snapshot that was encoded lets pull later match it against the queued
    // request's snapshotID and contentHash and use it as the local side of a merge.
    checkpointStore?.stagePendingLocal(snapshot, key)
    // A queued request that the caller names is replaced by this one.
    supersededRequestID?.let { uploadQueue.supersedePending(ownerUID, it, upload); return true }
    return uploadQueue.enqueue(ownerUID, upload)
  }

  /**
   * The cases are checked in a fixed order: empty remote, then the pending upload, then the
   * vault's current snapshot, and finally download and apply.
   */
  suspend fun pull(): FullAccountPullResult {
    val accessToken = verifiedAccessToken()
    val remoteResponse = remote.loadFullAccountSnapshot(accessToken)
    // The result is Empty only when the status is "empty" and no snapshot came back. Any other
    // combination must have a snapshot and be "ready" at both levels, or require throws.
    if (remoteResponse.status == "empty" && remoteResponse.snapshot == null) {
      return FullAccountPullResult.Empty
    }
    val remoteSnapshot = requireNotNull(remoteResponse.snapshot)
    require(remoteResponse.status == "ready" && remoteSnapshot.status == "ready")

    uploadQueue.pending(ownerUID)?.let { pending ->
      // A pending upload that no longer matches the remote head is merged three ways.
      if (
        pending.request.snapshotID != remoteSnapshot.snapshotID ||
        pending.request.contentHash != remoteSnapshot.contentHash
      ) {
        // A diverged upload with no checkpoint store has no local copy or base to merge from, so
        // pull stops with local-upload-pending.
        val checkpoints =
          checkpointStore ?: throw IllegalArgumentException(
            "full-snapshot/local-upload-pending",
          )
        val key = accountKey(accessToken)
        val localBase = checkpoints.pendingLocal(ownerUID, key)
          ?: throw IllegalArgumentException("full-snapshot/reconciliation-base-missing")
        val base = checkpoints.acknowledged(ownerUID, key)
          ?: throw IllegalArgumentException("full-snapshot/reconciliation-base-missing")
        // The staged local copy must be the exact one that was queued. Otherwise the merge would
        // start from content that differs from the upload it supersedes.
        val localHash = contentHash(localBase)
        if (localBase.snapshotID != pending.request.snapshotID || localHash != pending.request.contentHash) {
          throw IllegalArgumentException("full-snapshot/reconciliation-base-missing")
        }
        val removeSnapshot = downloadSnapshot(remoteSnapshot, accessToken, key)
        return reconcile(
          base = base,
          local = localBase,
          remote = removeSnapshot,
          remoteHash = remoteSnapshot.contentHash,
          staleRequestID = pending.request.requestId,
          key = key,
          checkpoints = checkpoints,
        )
      }
      // A matching ID and hash mean the remote head is this device's upload. The pending local
      // copy is promoted to the acknowledged base at the server's revision, and the queue entry is
      // closed.
      checkpointStore?.let { checkpoints ->
        val key = accountKey(accessToken)
        checkpoints.acknowledgePendingLocal(
          ownerUID = ownerUID,
          snapshotID = remoteSnapshot.snapshotID,
          revision = remoteSnapshot.revision,
          contentHash = remoteSnapshot.contentHash,
          key = key,
        )
      }
      uploadQueue.markCommitted(pending.request.requestId)
    }

    // An exported current snapshot without a stored content hash is treated as an error rather
    // than as a mismatch.
    vault.exportCurrent(ownerUID)?.let { current ->
      val currentHash = vault.currentContentHash(ownerUID)
        ?: throw IllegalArgumentException("full-snapshot/missing-active-hash")
      if (
        current.snapshotID == remoteSnapshot.snapshotID &&
        current.revision == remoteSnapshot.revision &&
        currentHash == remoteSnapshot.contentHash
      ) {
        // Even when the snapshot is already current, an acknowledged base that is missing or does
        // not match is rebuilt by downloading the remote, so later merges have a base.
        checkpointStore?.let { checkpoints ->
          val key = accountKey(accessToken)
          val base =
            checkpoints.acknowledged(ownerUID, key)
              ?.takeIf {
                it.snapshotID == remoteSnapshot.snapshotID &&
                  it.revision == remoteSnapshot.revision &&
                  contentHash(it) == remoteSnapshot.contentHash
              }
          if (base == null) {
            checkpoints.acknowledgeRemote(
              downloadSnapshot(remoteSnapshot, accessToken, key),
              remoteSnapshot.contentHash,
              key,
            )
          }
        }
        return FullAccountPullResult.Current(current.snapshotID, current.revision)
      }
      // Example: with current revision 5, a remote at 5 with a different ID or hash throws
      // same-revision-diverged, a remote at 4 throws remote-stale, and a remote at 6 falls through
      // to download.
      if (current.revision == remoteSnapshot.revision) {
        throw IllegalArgumentException("full-snapshot/same-revision-diverged")
      }
      if (remoteSnapshot.revision <= current.revision) {
        throw IllegalArgumentException("full-snapshot/remote-stale")
      }
    }

    val key = accountKey(accessToken)
    val snapshot = downloadSnapshot(remoteSnapshot, accessToken, key)
    // AlreadyImported reports Current without promoting. Staged and AlreadyStaged both continue
    // with the batch ID through applyStaged.
    val result = when (val staged = vault.stage(snapshot, ownerUID)) {
      is FullAccountStageResult.AlreadyImported ->
        FullAccountPullResult.Current(staged.snapshotID, remoteSnapshot.revision)
      is FullAccountStageResult.Staged -> applyStaged(snapshot, staged.batchID)
      is FullAccountStageResult.AlreadyStaged -> applyStaged(snapshot, staged.batchID)
    }
    // Acknowledgement happens only after applyStaged returns, so a failed promote leaves the
    // previous base in place.
    checkpointStore?.acknowledgeRemote(snapshot, remoteSnapshot.contentHash, key)
    return result
  }

  suspend fun flushUpload(): FullAccountPushResult {
    val request = uploadQueue.pending(ownerUID) ?: return FullAccountPushResult.NothingPending
    val accessToken = verifiedAccessToken()
    val metadata = request.request
    try {
      // Once the upload is marked, any exception calls markRetry and is rethrown. A
      // WorkerApiException keeps its own code, while every other exception, including a failed
      // require, is recorded as transport-failed.
      uploadQueue.markUploading(metadata.requestId)
      val reservation = remote.beginFullAccountSnapshot(accessToken, metadata)
      verifyReservation(reservation, metadata)
      // The server already holds this request. For example, expectedRevision 7 must come back as
      // committedRevision 8, and no chunks are sent.
      if (reservation.status == "committed") {
        val revision = reservation.committedRevision
        require(revision != null && revision == metadata.expectedRevision + 1L)
        checkpointStore?.let { checkpoints ->
          val key = accountKey(accessToken)
          checkpoints.acknowledgePendingLocal(
            ownerUID = ownerUID,
            snapshotID = metadata.snapshotID,
            revision = revision,
            contentHash = metadata.contentHash,
            key = key,
          )
        }
        uploadQueue.markCommitted(metadata.requestId)
        return FullAccountPushResult.Committed(metadata.snapshotID, revision, idempotentReplay = true)
      }
      require(reservation.status == "uploading")
      // Chunks are sent in list order. Each receipt must echo the request ID, the chunk index and
      // the ciphertext hash, or the whole flush fails and is retried.
      request.chunks.forEach { chunk ->
        val receipt = remote.uploadFullAccountChunk(accessToken, chunk)
        require(
          receipt.status == "received" &&
            receipt.requestId == metadata.requestId &&
            receipt.chunkIndex == chunk.chunkIndex &&
            receipt.ciphertextSHA256 == chunk.ciphertextSHA256,
        )
      }
      val committed = remote.commitFullAccountSnapshot(accessToken, metadata.requestId)
      // "replayed" is accepted as a commit and reported as an idempotent replay.
      require(committed.status in setOf("committed", "replayed"))
      verifyCommitted(committed.snapshot, metadata)
      checkpointStore?.let { checkpoints ->
        val key = accountKey(accessToken)
        checkpoints.acknowledgePendingLocal(
          ownerUID = ownerUID,
          snapshotID = committed.snapshot.snapshotID,
          revision = committed.snapshot.revision,
          contentHash = committed.snapshot.contentHash,
          key = key,
        )
      }
      uploadQueue.markCommitted(metadata.requestId)
      return FullAccountPushResult.Committed(
        snapshotID = committed.snapshot.snapshotID,
        revision = committed.snapshot.revision,
        idempotentReplay = committed.status == "replayed",
      )
    } catch (error: WorkerApiException) {
      uploadQueue.markRetry(metadata.requestId, error.code)
      throw error
    } catch (error: Exception) {
      uploadQueue.markRetry(metadata.requestId, "full-account/transport-failed")
      throw error
    }
  }

  /**
   * Each pull, flush and key fetch goes through this check. The session must be non-anonymous and
   * its uid must equal a non-blank ownerUID.
   */
  private suspend fun verifiedAccessToken(): String {
    val accessToken = tokenProvider.validAccessToken()
    val session = remote.currentSession(accessToken)
    require(
      !session.user.isAnonymous &&
        session.user.uid == ownerUID &&
        ownerUID.isNotBlank(),
    ) { "full-snapshot/owner-mismatch" }
    return accessToken
  }

  /**
   * The key store serves as a cache. A remote key is saved only when its status is "ready", so the
   * next call reads it locally.
   */
  private suspend fun accountKey(accessToken: String): String =
    keyStore.load(ownerUID) ?: run {
      val key = remote.accountSyncKey(accessToken)
      require(key.status == "ready")
      keyStore.save(ownerUID, key.key)
      key.key
    }

  /**
   * Chunks are fetched one at a time by index. A chunkCount of 3 requests indexes 0, 1 and 2, and
   * a chunkCount of 0 gives an empty range. The list is then passed to codec.open together with
   * the owner and the key.
   */
  private suspend fun downloadSnapshot(
    metadata: com.welvinix.core.network.FullAccountSnapshotMetadata,
    accessToken: String,
    key: String,
  ): AccountSnapshotV4 {
    val chunks =
      IntRange(0, metadata.chunkCount - 1).map { index ->
        remote.loadFullAccountSnapshotChunk(
          accessToken = accessToken,
          syncEpoch = metadata.syncEpoch,
          revision = metadata.revision,
          chunkIndex = index,
        )
      }
    return codec.open(metadata, chunks, ownerUID, key)
  }

  private suspend fun reconcile(
    base: AccountSnapshotV4,
    local: AccountSnapshotV4,
    remote: AccountSnapshotV4,
    remoteHash: String,
    staleRequestID: String,
    key: String,
    checkpoints: FullAccountSyncCheckpointStore,
  ): FullAccountPullResult {
    // A base from another owner, or a side from another sync epoch, cannot be merged and is
    // reported as a missing base.
    if (
      base.ownerUID != ownerUID ||
      base.syncEpoch != remote.syncEpoch ||
      local.syncEpoch != remote.syncEpoch
    ) {
      throw IllegalArgumentException("full-snapshot/reconciliation-base-missing")
    }
    val localHash = contentHash(local)
    val baseHash = contentHash(base)
    // The token depends only on the three hashes and the remote revision. Repeating a reconcile on
    // the same inputs therefore yields the same snapshot ID and idempotency key, so the server can
    // treat a resend as a replay.
    val token =
      CanonicalJson.sha256(
        "$baseHash\n$localHash\n$remoteHash\n${remote.revision}",
      )
    // For a remote at revision 9, the merge is stamped as revision 10 with baseRevision 9, so
    // flushUpload commits it on top of the remote head.
    val merged =
      FullAccountThreeWayMergePlanner().merge(
        base = base,
        local = local,
        remote = remote,
        request =
        FullAccountMergeRequest(
          snapshotID = "snapshot:merge:$token",
          revision = remote.revision + 1,
          baseRevision = remote.revision,
          idempotencyKey = "merge:idempotency:$token",
          sourceInstallationID = local.sourceInstallationID,
          generatedAt = remote.generatedAt,
        ),
      )
    // On a conflict the method returns before anything is staged, queued or imported, and the
    // stale request stays pending.
    val mergedSnapshot =
      when (merged) {
        is FullAccountMergeResult.Conflicted ->
          return FullAccountPullResult.Conflicted(merged.conflicts)
        is FullAccountMergeResult.Merged -> merged.snapshot
      }
    // The merged snapshot becomes the new pending local copy and replaces the stale queued
    // request. It is uploaded on the next flushUpload.
    val mergedUpload = codec.prepare(mergedSnapshot, key)
    checkpoints.stagePendingLocal(mergedSnapshot, key)
    uploadQueue.supersedePending(ownerUID, staleRequestID, mergedUpload)
    // The merged snapshot is also applied locally right away, using the same stage outcomes as a
    // normal pull.
    val staged =
      when (val result = vault.stage(mergedSnapshot, ownerUID)) {
        is FullAccountStageResult.AlreadyImported ->
          FullAccountPromotionResult.AlreadyImported(
            result.snapshotID,
            mergedSnapshot.revision,
            0,
          )
        is FullAccountStageResult.Staged -> applyStaged(mergedSnapshot, result.batchID).result
        is FullAccountStageResult.AlreadyStaged -> applyStaged(mergedSnapshot, result.batchID).result
      }
    return FullAccountPullResult.Reconciled(staged)
  }

  /**
   * The hash is computed over the canonical JSON of the whole snapshot, the same one the vault
   * stores and the codecs send. Comparing it with the queued or remote hash detects any change in
   * content.
   */
  private fun contentHash(snapshot: AccountSnapshotV4): String =
    FullAccountSnapshotVaultRepository.snapshotContentHash(snapshot)

  /**
   * A manifest with no files is promoted directly. Otherwise the files are installed first and
   * their handle is passed to promote. The handle is released with promoted=true on success, or
   * with promoted=false if promote throws, and the error is then rethrown.
   */
  private suspend fun applyStaged(
    snapshot: AccountSnapshotV4,
    batchID: String,
  ): FullAccountPullResult.Applied {
    val fileManifest =
      PrivateFileManifest.decode(
        source = snapshot.privateFileManifest.toString(),
        expectedOwnerUID = ownerUID,
      )
    if (fileManifest.files.isEmpty()) {
      return FullAccountPullResult.Applied(vault.promote(batchID, ownerUID))
    }
    val installer =
      privateFileInstaller
        ?: throw IllegalArgumentException("full-snapshot/private-file-installer-required")
    val handle = installer.install(snapshot)
    val applied = try {
      FullAccountPullResult.Applied(vault.promote(batchID, ownerUID, handle.files))
    } catch (throwable: Throwable) {
      installer.release(handle, promoted = false)
      throw throwable
    }
    installer.release(handle, promoted = true)
    return applied
  }

  /**
   * Every field the server echoes in its reservation must equal the queued request. A mismatch
   * throws IllegalArgumentException, which flushUpload records as transport-failed before
   * rethrowing.
   */
  private fun verifyReservation(
    actual: com.welvinix.core.network.FullAccountUploadStatus,
    expected: FullAccountUploadRequest,
  ) {
    require(actual.requestId == expected.requestId && actual.snapshotID == expected.snapshotID)
    require(
      actual.syncEpoch == expected.syncEpoch &&
        actual.expectedRevision == expected.expectedRevision,
    )
    require(
      actual.schemaVersion == expected.schemaVersion &&
        actual.contentHash == expected.contentHash,
    )
    require(
      actual.chunkManifestHash == expected.chunkManifestHash &&
        actual.chunkCount == expected.chunkCount,
    )
    require(actual.ciphertextByteCount == expected.ciphertextByteCount)
    require(actual.sourceInstallationID == expected.sourceInstallationID)
    require(actual.cipherFormat == expected.cipherFormat)
  }

  /**
   * The committed revision must be exactly one above expectedRevision, and the identity, hashes
   * and sizes must match the request that was sent.
   */
  private fun verifyCommitted(
    actual: com.welvinix.core.network.FullAccountSnapshotMetadata,
    expected: FullAccountUploadRequest,
  ) {
    require(actual.snapshotID == expected.snapshotID && actual.syncEpoch == expected.syncEpoch)
    require(
      actual.revision == expected.expectedRevision + 1L &&
        actual.schemaVersion == expected.schemaVersion,
    )
    require(
      actual.contentHash == expected.contentHash &&
        actual.chunkManifestHash == expected.chunkManifestHash,
    )
    require(
      actual.chunkCount == expected.chunkCount &&
        actual.ciphertextByteCount == expected.ciphertextByteCount,
    )
    require(actual.sourceInstallationID == expected.sourceInstallationID)
  }
}
