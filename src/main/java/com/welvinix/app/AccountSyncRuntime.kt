/*
 * Runs full-account sync for the signed-in account, holding a mutex so only one sync runs at a
 * time. Both entry points check that no other account owns a local head and adopt a commit that
 * was recorded but not yet adopted. They then build a coordinator and repeat a cycle: settle any
 * queued upload, capture legacy local mutations into a new upload, and pull. Settling flushes the
 * queued upload and adopts it once the server checkpoint matches it. A flush that meets a revision
 * conflict is recaptured, pulled and retried once.
 */
package com.welvinix.app

import android.content.Context
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.sync.FullAccountAccessTokenProvider
import com.welvinix.core.data.sync.FullAccountDriveBackupCoordinator
import com.welvinix.core.data.sync.FullAccountDriveBackupResult
import com.welvinix.core.data.sync.FullAccountPrivateFileStore
import com.welvinix.core.data.sync.FullAccountPullResult
import com.welvinix.core.data.sync.FullAccountPushResult
import com.welvinix.core.data.sync.FullAccountReadModelMutationRepository
import com.welvinix.core.data.sync.FullAccountSnapshotVaultRepository
import com.welvinix.core.data.sync.FullAccountSyncCheckpointRepository
import com.welvinix.core.data.sync.FullAccountSyncCoordinator
import com.welvinix.core.data.sync.FullAccountUploadQueueRepository
import com.welvinix.core.data.sync.GoogleDriveFullAccountPrivateFileInstaller
import com.welvinix.core.data.sync.GoogleDrivePrivateFileResolver
import com.welvinix.core.data.sync.MiPrograFullAccountSyncRemote
import com.welvinix.core.data.sync.PullResult
import com.welvinix.core.model.PilotProfessionalRank
import com.welvinix.core.model.UserRole
import com.welvinix.core.model.contracts.AccountSnapshotV4
import com.welvinix.core.model.contracts.PrivateFileManifest
import com.welvinix.core.network.WorkerApiException
import com.welvinix.core.network.drive.DriveBinaryClient
import com.welvinix.core.network.drive.DriveBinaryDownloadClient
import com.welvinix.core.network.drive.UrlConnectionDriveBinaryDownloadTransport
import com.welvinix.core.network.drive.UrlConnectionDriveBinaryTransport
import com.welvinix.core.security.AndroidKeystoreAccountSyncKeyStore
import java.nio.file.Path
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every sync step shares the database, keystore, upload queue and checkpoint repositories built
 * here, and they are all scoped to the owner's account UID.
 */
internal class AccountSyncRuntime(context: Context, private val database: MiPrograDatabase, private val account: RecoveryController) {
    private val application = context.applicationContext
    // Sync talks to the same backend that issued the session tokens.
    private val api = account.api
    private val keyStore = AndroidKeystoreAccountSyncKeyStore(application)
    private val remote = MiPrograFullAccountSyncRemote(api)
    private val vault = FullAccountSnapshotVaultRepository(database)
    private val uploadQueue = FullAccountUploadQueueRepository(database)
    private val checkpoints = FullAccountSyncCheckpointRepository(database)
    val driveAuthorization = DriveAuthorizationBroker()
    private val mutex = Mutex()
    /**
     * Lazy, so the installation ID and the private file directory are only resolved when a sync
     * first needs them.
     */
    private val installationID by lazy { AccountInstallationID.get(application) }
    private val privateStore by lazy { FullAccountPrivateFileStore(application.filesDir.toPath().resolve("full-account/private")) }

    /**
     * Returns null on every path that completes. With a local head, pending work is settled and
     * captured before the pull so the pull sees this device's changes. With no head, an empty
     * remote means no master exists yet.
     */
    suspend fun reconcile(role: UserRole, rank: PilotProfessionalRank?): PullResult? = mutex.withLock {
        if (role == UserRole.FAMILY) return null
        val owner = account.accountUID() ?: return null
        requireIsolatedOwner(owner); adoptPreviouslyCommitted(owner)
        val synchronization = coordinator(owner)
        val hasHead = database.fullAccountDao().head(owner) != null
        if (hasHead) { settlePending(owner, synchronization); captureLocalMutations(owner, synchronization) }
        val pulled = synchronization.pull()
        if (pulled == FullAccountPullResult.Empty) error(if (!hasHead) "full-snapshot/initial-master-required" else "full-snapshot/remote-master-missing")
        if (pulled is FullAccountPullResult.Conflicted) throw FullAccountConflictsPresent()
        if (hasHead) {
            settlePending(owner, synchronization); captureLocalMutations(owner, synchronization)
            // An upload still queued here was just captured from changes saved during the pull. A
            // second pull runs with it queued and is checked the same way before the final settle
            // flushes it.
            if (uploadQueue.pending(owner) != null) {
                val repulled = synchronization.pull()
                if (repulled == FullAccountPullResult.Empty) error("full-snapshot/remote-master-missing")
                if (repulled is FullAccountPullResult.Conflicted) throw FullAccountConflictsPresent()
            }
        }
        settlePending(owner, synchronization)
        null
    }

    suspend fun pushPending(reason: String): Unit = mutex.withLock {
        val owner = account.accountUID() ?: return
        requireIsolatedOwner(owner); adoptPreviouslyCommitted(owner)
        // Unlike reconcile, a push needs a local head and never bootstraps from the remote.
        database.fullAccountDao().head(owner) ?: error("full-snapshot/initial-master-required")
        val synchronization = coordinator(owner)
        settlePending(owner, synchronization); captureLocalMutations(owner, synchronization)
        val pulled = synchronization.pull()
        if (pulled == FullAccountPullResult.Empty) error("full-snapshot/remote-master-missing")
        if (pulled is FullAccountPullResult.Conflicted) throw FullAccountConflictsPresent()
        settlePending(owner, synchronization)
    }

    private suspend fun captureLocalMutations(owner: String, synchronization: FullAccountSyncCoordinator, supersededRequestID: String? = null) {
        // Returns early when there are no legacy mutations, so a clean device queues no upload.
        if (!database.syncQueueDao().hasLegacyMutations()) return
        // Capture needs an empty upload queue, which is why callers always settle pending uploads
        // first, unless it replaces the queued upload that it names.
        require(supersededRequestID != null || uploadQueue.pending(owner) == null) { "full-snapshot/upload-already-pending" }
        requireIsolatedOwner(owner)
        val exporter = FullAccountReadModelMutationRepository(database, vault, installationID, application.filesDir.toPath())
        // A null capture means there is nothing to export, and no journal keys are acknowledged.
        val capture = exporter.next(owner) ?: return
        capture.exported?.let { export ->
            val uploadSnapshot = if (export.sourceFiles.isEmpty()) export.snapshot else {
                val key = requireNotNull(keyStore.load(owner)) { "full-snapshot/account-key-missing" }
                val drive = FullAccountDriveBackupCoordinator(application.cacheDir.toPath().resolve("full-account-drive"), DriveBinaryClient(UrlConnectionDriveBinaryTransport()))
                when (val backup = drive.backUp(export, key, driveAuthorization.grant())) {
                    is FullAccountDriveBackupResult.Ready -> backup.snapshot
                    FullAccountDriveBackupResult.Retry -> error("full-account-drive/retry")
                    FullAccountDriveBackupResult.AuthorizationOrQuotaRequired -> error("full-account-drive/authorization-or-quota-required")
                }
            }
            // prepareUpload returning false is treated as a snapshot already committed but not yet
            // adopted.
            require(synchronization.prepareUpload(uploadSnapshot, supersededRequestID)) { "full-snapshot/already-committed-unadopted" }
        }
        // The journal keys are acknowledged only after the upload is prepared. Any throw before
        // this point leaves the legacy mutations in place to be captured again on the next run.
        database.syncQueueDao().acknowledgeLegacyMutationKeys(capture.journalKeys)
    }

    private suspend fun flushAndAdoptPending(owner: String, synchronization: FullAccountSyncCoordinator) {
        val pending = uploadQueue.pending(owner) ?: return
        // Anything but a Committed result fails, even though an upload was queued.
        val committed = synchronization.flushUpload() as? FullAccountPushResult.Committed ?: error("full-snapshot/pending-upload-missing")
        val key = requireNotNull(keyStore.load(owner)) { "full-snapshot/account-key-missing" }
        val confirmed = requireNotNull(checkpoints.acknowledged(owner, key)) { "full-snapshot/checkpoint-missing" }
        // The server checkpoint must describe exactly what was queued. For example, a commit
        // returning snapshot S at revision 9 is adopted only if the acknowledged checkpoint is
        // also S at 9 and its hash equals the queued request's hash.
        require(confirmed.snapshotID == committed.snapshotID && confirmed.revision == committed.revision && vault.contentHash(confirmed) == pending.request.contentHash) { "full-snapshot/commit-checkpoint-mismatch" }
        adopt(owner, confirmed)
    }

    /**
     * A committed snapshot may list files that this device saved and uploaded in it; they are
     * installed from Drive as a pulled snapshot's files are, so the vault can adopt it.
     */
    private suspend fun adopt(owner: String, confirmed: AccountSnapshotV4) {
        // Without listed private files there is nothing to install, so the snapshot is adopted
        // directly.
        if (PrivateFileManifest.decode(confirmed.privateFileManifest.toString(), owner).files.isEmpty()) {
            vault.adoptConfirmedLocal(confirmed, owner); return
        }
        val installer = privateFileInstaller(owner)
        val handle = installer.install(confirmed)
        // runCatching makes sure the installer handle is always released, with promoted telling it
        // whether adoption succeeded. Any adoption failure is rethrown afterwards.
        val adopted = runCatching { vault.adoptConfirmedLocal(confirmed, owner, handle.files) }
        installer.release(handle, promoted = adopted.isSuccess)
        adopted.getOrThrow()
    }

    /**
     * On a revision conflict, pulls once and retries the flush a single time. The error is
     * rethrown when the remote has no master.
     */
    private suspend fun settlePending(owner: String, synchronization: FullAccountSyncCoordinator) {
        // A queued merge on a revision past the head was not promoted, as when a change was saved
        // meanwhile. A capture on the head holds that change and the merge's local side, so it
        // replaces the merge, and the pull merges it with the remote again.
        uploadQueue.pending(owner)?.takeIf { it.request.expectedRevision > (database.fullAccountDao().head(owner)?.revision ?: Long.MAX_VALUE) }?.let {
            captureLocalMutations(owner, synchronization, it.request.requestId)
            if (synchronization.pull() is FullAccountPullResult.Conflicted) throw FullAccountConflictsPresent()
        }
        // A successful flush ends here. Only the revision-conflict code is handled, and every
        // other Worker error propagates.
        try { flushAndAdoptPending(owner, synchronization); return } catch (error: WorkerApiException) {
            if (error.code != "full-account/revision-conflict") throw error
            // Changes saved since the upload was queued would keep the merge from being promoted.
            // A capture on the head holds them and the queued upload's, so it replaces the upload.
            uploadQueue.pending(owner)?.let { captureLocalMutations(owner, synchronization, it.request.requestId) }
            val pulled = synchronization.pull()
            // If the remote has no master, the original conflict error is rethrown.
            if (pulled == FullAccountPullResult.Empty) throw error
            if (pulled is FullAccountPullResult.Conflicted) throw FullAccountConflictsPresent()
        }
        // A single retry, so a second revision conflict propagates to the caller.
        flushAndAdoptPending(owner, synchronization)
    }

    /**
     * Adopts a commit recorded locally whose revision the head has not reached yet. With
     * expectedRevision 7, a head at 8 or more means it is already adopted. A head at 7 continues
     * only if the checkpoint names the same snapshot at revision 8 with a matching hash.
     */
    private suspend fun adoptPreviouslyCommitted(owner: String) {
        val dao = database.fullAccountDao()
        val recovery = dao.latestCommittedUpload(owner) ?: return
        val head = dao.head(owner) ?: return
        if (head.revision >= recovery.expectedRevision + 1L) return
        val key = requireNotNull(keyStore.load(owner)) { "full-snapshot/account-key-missing" }
        val confirmed = checkpoints.acknowledged(owner, key) ?: return
        // A checkpoint for a different snapshot leaves the record alone rather than failing.
        if (confirmed.snapshotID != recovery.snapshotID) return
        require(confirmed.revision == recovery.expectedRevision + 1L && vault.contentHash(confirmed) == recovery.contentHash) { "full-snapshot/commit-checkpoint-mismatch" }
        adopt(owner, confirmed)
    }

    /**
     * Called before any work in both entry points and again before each capture.
     */
    private suspend fun requireIsolatedOwner(owner: String) {
        val dao = database.fullAccountDao()
        // Refuses to proceed while another account still owns a local head.
        require(dao.otherHeadOwner(owner) == null) { "full-snapshot/another-account-active" }
    }

    /**
     * A fresh coordinator is built for each sync call. Its token provider asks the account
     * controller for a valid access token each time one is needed.
     */
    private fun coordinator(owner: String) = FullAccountSyncCoordinator(
        owner, remote, object : FullAccountAccessTokenProvider { override suspend fun validAccessToken(): String = account.validAccessToken() },
        keyStore, vault, uploadQueue, checkpoints, privateFileInstaller(owner),
    )

    /**
     * Before downloading from Drive, the resolver looks for a file among the owner's stored
     * private files by fileID and maps it to a path in the private store. The Drive grant and the
     * account key are fetched lazily through lambdas, and the key lambda fails if the keystore has
     * none for the owner.
     */
    private fun privateFileInstaller(owner: String) =
        GoogleDriveFullAccountPrivateFileInstaller(GoogleDrivePrivateFileResolver(application.cacheDir.toPath().resolve("full-account-recovery"), { file -> database.fullAccountDao().privateFiles(owner).firstOrNull { it.fileID == file.fileID }?.let { entity -> privateStore.absolutePath(entity.relativePath) } }, { driveAuthorization.grant() }, { requireNotNull(keyStore.load(owner)) { "full-snapshot/account-key-missing" } }, DriveBinaryClient(UrlConnectionDriveBinaryTransport()), DriveBinaryDownloadClient(UrlConnectionDriveBinaryDownloadTransport())), privateStore)
}
