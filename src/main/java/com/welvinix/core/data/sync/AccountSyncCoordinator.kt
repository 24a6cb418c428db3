/*
 * Synchronizes one account's data with the server in both directions. pull checks the session,
 * downloads the remote payload, decrypts it with the account key and then either runs legacy
 * recovery or stages and promotes the snapshot into the local store. push exports the local
 * snapshot, turns it into canonical JSON, hashes and encrypts it, and uploads it. It then records
 * the server revision in the local sync tables within one transaction. Both directions get a
 * token, verify the account and obtain the key in the same way.
 */
package com.welvinix.core.data.sync

import androidx.room.withTransaction
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.local.SyncReceiptEntity
import com.welvinix.core.data.local.SyncStateEntity
import com.welvinix.core.model.contracts.AccountSnapshotV3
import com.welvinix.core.network.AccountDataSaveRequest
import com.welvinix.core.network.MiPrograApi
import com.welvinix.core.security.AccountSyncEnvelope
import com.welvinix.core.security.AccountSyncEnvelopeCodec
import com.welvinix.core.security.AccountSyncKeyStore
import java.time.Clock
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * ownerUID is fixed per instance, so the key cache, ownership check, import and sync-state rows
 * all refer to that one account.
 */
class AccountSyncCoordinator(
    private val ownerUID: String,
    private val installationID: String,
    private val api: MiPrograApi,
    private val tokenProvider: AccessTokenProvider,
    private val keyStore: AccountSyncKeyStore,
    private val database: MiPrograDatabase,
    private val exporter: SnapshotExportRepository,
    private val importer: SnapshotImportRepository,
    private val envelopeCodec: AccountSyncEnvelopeCodec = AccountSyncEnvelopeCodec(),
    private val clock: Clock = Clock.systemUTC(),
    private val json: Json = syncJson,
    private val diagnostic: (String) -> Unit = {}
) {
    // Each diagnostic call marks a finished stage, so a log shows how far a failed pull got.
    suspend fun pull(): PullResult {
        diagnostic("pull:session-start")
        val accessToken = tokenProvider.validAccessToken()
        diagnostic("pull:session-ready")
        verifyAccount(accessToken)
        diagnostic("pull:identity-verified")
        val remote = api.loadAccountData(accessToken)
        diagnostic("pull:download-finished")
        // An empty account must report status "empty" and no data; any other mix fails the require
        // below with IllegalArgumentException.
        if (remote.status == "empty" && remote.encryptedData == null) return PullResult.Empty
        require(remote.status == "loaded" && remote.encryptedData != null)
        val key = accountKey(accessToken)
        diagnostic("pull:key-ready")
        val read = AccountSnapshotReader.read(remote, key, ownerUID, envelopeCodec)
        diagnostic("pull:decoded")
        val snapshot = read.snapshot
        // A legacy payload goes through recovery instead of import: prepare builds a preview,
        // confirm applies it, and the preview's calendar and logbook counts are returned with the
        // result.
        if (read.legacy) {
            val recovery = AccountRecoveryRepository(database)
            val preparedRecovery = recovery.prepare(snapshot, ownerUID)
            diagnostic("pull:legacy-prepared")
            val result = recovery.confirm(preparedRecovery, ownerUID)
            diagnostic("pull:legacy-restored")
            diagnostic(
                "pull:legacy-result restored=${result.restored} " +
                    "preserved=${result.preserved} already=${result.alreadyRecovered} " +
                    "calendar=${preparedRecovery.preview.calendarCount} " +
                    "logbook=${preparedRecovery.preview.logbookCount}")
            return PullResult.LegacyRecovered(
                result,
                preparedRecovery.preview.calendarCount,
                preparedRecovery.preview.logbookCount
            )
        }
        // When stage returns false, nothing is promoted; otherwise the staged snapshot is made
        // active by its snapshotID.
        if (!importer.stage(snapshot, ownerUID)) return PullResult.AlreadyCurrent
        return PullResult.Applied(importer.promote(snapshot.snapshotID))
    }

    suspend fun push(reason: String, notify: Boolean): PushResult {
        val accessToken = tokenProvider.validAccessToken()
        verifyAccount(accessToken)
        // Refuse before export/encryption if the server now has a legacy payload.
        val remote = api.loadAccountData(accessToken)
        if (AccountSnapshotReader.isLegacyMetadata(remote)) throw LegacyAccountUploadRequiresMigration()
        val prepared = exporter.prepare(ownerUID)
        val snapshotElement = json.encodeToJsonElement(AccountSnapshotV3.serializer(), prepared.snapshot)
        val canonicalSnapshot = CanonicalJson.encode(snapshotElement)
        // The digest covers the same canonical text that is encrypted, and it travels in the
        // request next to the envelope.
        val digest = CanonicalJson.sha256(canonicalSnapshot)
        val envelope = envelopeCodec.encrypt(
            accountKey(accessToken),
            canonicalSnapshot.encodeToByteArray(),
            prepared.snapshot.generatedAt)
        // The snapshot's idempotencyKey and baseRevision are sent so the server can relate this
        // upload to an earlier one and to the revision it was built on.
        val request = AccountDataSaveRequest(prepared.snapshot.idempotencyKey,
            prepared.snapshot.baseRevision, digest,
            json.encodeToJsonElement(AccountSyncEnvelope.serializer(), envelope) as JsonObject,
            reason, installationID, notify)
        val result = api.saveAccountData(accessToken, request)
        // Acknowledging the outbox, adding the receipt and updating state commit together, so a
        // failure partway leaves none of them applied.
        database.withTransaction {
            val now = Instant.now(clock).toString()
            val queue = database.syncQueueDao()
            // Mutations queued up to the export are in the pushed snapshot, so they leave the
            // outbox; later ones stay queued.
            queue.acknowledgeThrough(prepared.includedThrough)
            queue.addReceipt(SyncReceiptEntity(prepared.snapshot.idempotencyKey, result.revision, digest, now))
            // Fields this push does not change, localGeneration and lastPulledAt, are copied from
            // any existing row; with no row, localGeneration starts at 0 and lastPulledAt is null.
            val state = queue.state(ownerUID)
            queue.upsertState(
                SyncStateEntity(
                    ownerUID = ownerUID,
                    remoteRevision = result.revision,
                    localGeneration = state?.localGeneration ?: 0L,
                    activeSnapshotID = prepared.snapshot.snapshotID,
                    lastPulledAt = state?.lastPulledAt,
                    lastPushedAt = now,
                ),
            )
        }
        return PushResult(result.status, result.revision)
    }

    // A locally stored key is used first; only on a miss is the server asked, and its key is saved
    // only when status is "ready".
    private suspend fun accountKey(accessToken: String): String {
        keyStore.load(ownerUID)?.let { return it }
        val server = api.accountSyncKey(accessToken)
        require(server.status == "ready")
        keyStore.save(ownerUID, server.key)
        return server.key
    }

    private suspend fun verifyAccount(accessToken: String) {
        val session = api.currentSession(accessToken)
        // A blank ownerUID is rejected even if it matches the session's uid.
        if (session.user.isAnonymous || session.user.uid != ownerUID || ownerUID.isBlank()) {
            throw RecoveryOwnershipMismatch()
        }
    }

}
