/*
 * Builds a schema-3 account snapshot of local data for one owner. prepare reads profile, settings,
 * calendar and logbook rows through the sync record DAO and converts each to a SyncRecord. It
 * takes revisions from the owner's sync queue state. Timestamps come from the injected clock, so
 * tests can fix them.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.model.contracts.AccountSnapshotV3
import com.welvinix.core.model.contracts.SyncCollection
import java.time.Clock
import java.time.Instant
import java.util.UUID

class SnapshotExportRepository(
    private val database: MiPrograDatabase,
    private val installationID: String,
    private val clock: Clock = Clock.systemUTC(),
) {
    init {
        // Throws IllegalArgumentException at construction for installation IDs shorter than eight
        // characters.
        require(installationID.length >= 8)
    }

    suspend fun prepare(
        ownerUID: String,
        requestID: String = "sync:${UUID.randomUUID()}",
    ): PreparedSnapshot {
        val dao = database.syncRecordDao()
        // Profile and settings are mandatory, but empty calendar or logbook lists are allowed.
        val profile = dao.profile()?.toSyncRecord()
            ?: throw IllegalArgumentException("Profile is required before synchronization")
        val settings = dao.settings()?.toSyncRecord()
            ?: throw IllegalArgumentException("Settings are required before synchronization")
        val calendar = dao.calendarRecords().map { it.toSyncRecord() }
        val logbook = dao.logbookRecords().map { it.toSyncRecord() }
        val queue = database.syncQueueDao().state(ownerUID)
        val exportedAt = Instant.now(clock).toString()
        val snapshot = AccountSnapshotV3(
            format = "mi-progra-account-snapshot",
            schemaVersion = 3,
            snapshotID = "snapshot:${UUID.randomUUID()}",
            ownerUID = ownerUID,
            revision = maxOf(1L, (queue?.remoteRevision ?: 0L) + 1),
            baseRevision = queue?.remoteRevision ?: 0L,
            idempotencyKey = requestID,
            sourceInstallationID = installationID,
            generatedAt = exportedAt,
            profile = profile,
            calendar = SyncCollection(
                revision = calendar.maxOfOrNull { it.revision } ?: 0L,
                records = calendar,
            ),
            logbook = SyncCollection(
                revision = logbook.maxOfOrNull { it.revision } ?: 0L,
                records = logbook,
            ),
            settings = settings,
        )
        // includedThrough reuses the generatedAt string, so both mark the same instant.
        return PreparedSnapshot(snapshot = snapshot, includedThrough = exportedAt)
    }
}
