/*
 * Keeps full-account v4 snapshots for each owner in Room through a two-step import. stage checks
 * ownership, hashes the strict JSON encoding and stores that payload with a fingerprint of the
 * local data. promote later reloads exactly that stored payload, checks it again and replaces the
 * owner's records, private files, head and derived read model. Each method that touches the
 * database runs inside a Room transaction, and receipts looked up by owner and hash or by batch
 * make repeated stage and promote calls return the earlier result. exportCurrent rebuilds a
 * snapshot from the stored head and records, and adoptConfirmedLocal stages and promotes a locally
 * built snapshot in one go.
 */
package com.welvinix.core.data.sync

import androidx.room.withTransaction
import androidx.sqlite.db.SimpleSQLiteQuery
import com.welvinix.core.data.local.FullAccountHeadEntity
import com.welvinix.core.data.local.FullAccountImportReceiptEntity
import com.welvinix.core.data.local.FullAccountImportStageEntity
import com.welvinix.core.data.local.FullAccountPrivateFileEntity
import com.welvinix.core.data.local.FullAccountRecordEntity
import com.welvinix.core.data.local.LocalOnlyMetadataEntity
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.logbook.bindCalendarLogbookOwner
import com.welvinix.core.model.contracts.AccountSnapshotV4
import com.welvinix.core.model.contracts.FullAccountCollections
import com.welvinix.core.model.contracts.FullRecordPayload
import com.welvinix.core.model.contracts.FullSyncCollection
import com.welvinix.core.model.contracts.FullSyncRecord
import com.welvinix.core.model.contracts.PrivateFileManifest
import com.welvinix.core.model.contracts.PrivateFileStorage
import java.time.Clock
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Stages, promotes and exports full-account v4 snapshots in the local Room database.
class FullAccountSnapshotVaultRepository(
    private val database: MiPrograDatabase,
    private val clock: Clock = Clock.systemUTC(),
) : FullAccountSnapshotVault {

    /** Canonical hash of the serialized snapshot. */
    fun contentHash(snapshot: AccountSnapshotV4): String = snapshotContentHash(snapshot)

    /**
     * The hash of the snapshot as passed is checked against receipts first, so content already
     * promoted for this owner returns AlreadyImported before any validation or staging, while a
     * receipt held by a different owner throws. Normalization returns the same snapshot, so the
     * staged hash equals this first hash and serves as both batch ID and content hash.
     */
    override suspend fun stage(
        snapshot: AccountSnapshotV4,
        authenticatedOwnerUID: String,
    ): FullAccountStageResult =
        database.withTransaction {
            val encoded = fullAccountJson.encodeToString(AccountSnapshotV4.serializer(), snapshot)
            val hash = snapshotHash(encoded)
            val dao = database.fullAccountDao()
            dao.receipt(authenticatedOwnerUID, hash)?.let { receipt ->
                if (receipt.ownerUID != authenticatedOwnerUID) {
                    throw IllegalArgumentException("full-snapshot/owner-mismatch")
                }
                return@withTransaction FullAccountStageResult.AlreadyImported(
                    receipt.snapshotID,
                    receipt.contentHash,
                )
            }

            // Stage the normalized snapshot; promotion later decodes exactly this payload.
            val normalized = snapshot.normalizeImportPayload(authenticatedOwnerUID)
            normalized.validate()
            val normalizedEncoded = fullAccountJson.encodeToString(AccountSnapshotV4.serializer(), normalized)
            val stagedHash = snapshotHash(normalizedEncoded)
            // The fingerprint of the current head and read-model tables is stored with the stage;
            // promoteStage recomputes it and rejects the stage if anything changed in between.
            val fingerprint = activeFingerprint(authenticatedOwnerUID)
            // A stage left by a failed promotion is reused while the local data is unchanged, and
            // replaced otherwise, since its key is the same hash.
            dao.stage(stagedHash)?.let { earlier ->
                if (earlier.status == STATUS_STAGED && earlier.baselineFingerprint == fingerprint) {
                    // A still-staged entry whose baseline matches the current fingerprint is
                    // returned as AlreadyStaged, and no row is written.
                    return@withTransaction FullAccountStageResult.AlreadyStaged(stagedHash, stagedHash)
                }
                dao.deleteStage(stagedHash)
            }
            dao.insertStage(
                FullAccountImportStageEntity(
                    stagedHash,
                    authenticatedOwnerUID,
                    normalized.revision,
                    stagedHash,
                    fingerprint,
                    normalizedEncoded,
                    clock.instant().toString(),
                    STATUS_STAGED,
                ),
            )
            FullAccountStageResult.Staged(
                batchID = stagedHash,
                contentHash = stagedHash,
            )
        }

    /**
     * This path never passes confirmedLocal, so pending legacy mutations under an existing v4 head
     * always block a promotion started here.
     */
    override suspend fun promote(
        batchID: String,
        authenticatedOwnerUID: String,
        installedPrivateFiles: List<InstalledPrivateFile>,
    ): FullAccountPromotionResult = promoteStage(batchID, authenticatedOwnerUID, installedPrivateFiles, confirmedLocal = false)

    /**
     * Promotes one stage inside a transaction, in a fixed order of checks. First the receipt, then
     * the stage's owner, status and stored hash, then the decoded snapshot, the private files, the
     * fingerprint, the single active owner and the head's epoch and revisions. Only after all of
     * these pass are any rows changed, so a throw leaves the database as it was. The stage row is
     * removed only after the receipt is written.
     */
    private suspend fun promoteStage(
        batchID: String,
        authenticatedOwnerUID: String,
        installedPrivateFiles: List<InstalledPrivateFile>,
        confirmedLocal: Boolean,
    ): FullAccountPromotionResult =
        database.withTransaction {
            val dao = database.fullAccountDao()
            // A receipt for this batch means promotion already completed; returning its stored
            // revision and change count makes retries idempotent, even though the stage row is
            // gone.
            dao.receiptByBatch(batchID)?.let { receipt ->
                if (receipt.ownerUID != authenticatedOwnerUID) {
                    throw IllegalArgumentException("full-snapshot/owner-mismatch")
                }
                return@withTransaction FullAccountPromotionResult.AlreadyImported(
                    receipt.snapshotID,
                    receipt.resultingRevision,
                    receipt.changedRecordCount,
                )
            }

            val stage = dao.stage(batchID)
                ?: throw IllegalArgumentException("full-snapshot/unknown-stage")
            if (stage.ownerUID != authenticatedOwnerUID) {
                throw IllegalArgumentException("full-snapshot/owner-mismatch")
            }
            if (stage.status != STATUS_STAGED) {
                throw IllegalArgumentException("full-snapshot/not-ready")
            }
            // Rehashing the stored JSON catches a stage row whose payload no longer matches the
            // hash it was stored under.
            if (snapshotHash(stage.snapshotJson) != stage.contentHash) {
                throw IllegalArgumentException("full-snapshot/stage-corrupt")
            }

            // Decode from the stored stage whose hash was just verified.
            val snapshot = fullAccountJson.decodeFromString(AccountSnapshotV4.serializer(), stage.snapshotJson)
            if (snapshot.ownerUID != authenticatedOwnerUID) {
                throw IllegalArgumentException("full-snapshot/owner-mismatch")
            }
            snapshot.validate()
            val fileManifest = PrivateFileManifest.decode(snapshot.privateFileManifest.toString(), authenticatedOwnerUID)
            // all() on an empty list is true, so an empty manifest also counts as promotable. A
            // manifest with any file that is not GoogleDrive storage skips the installed-file
            // checks below, and the stored private-file rows are then left as they are.
            val canPromoteEncryptedArchive = fileManifest.files.all { it.storage is PrivateFileStorage.GoogleDrive }
            if (fileManifest.files.isEmpty()) {
                if (installedPrivateFiles.isNotEmpty()) throw IllegalArgumentException("full-snapshot/unexpected-private-files")
            } else if (canPromoteEncryptedArchive) {
                // The installed files must cover every manifest file ID and no other ID.
                if (installedPrivateFiles.map { it.fileID }.toSet() != fileManifest.files.map { it.fileID }.toSet()) {
                    throw IllegalArgumentException("full-snapshot/private-files-not-installed")
                }
                val checksumByFile = installedPrivateFiles.associateBy { it.fileID }
                for (expected in fileManifest.files) {
                    // After the set comparison above, every manifest ID has an installed entry, so
                    // this lookup finds a value.
                    val installed = requireNotNull(checksumByFile[expected.fileID])
                    // Each installed file must match the manifest's plaintext SHA-256, byte count
                    // and media type, and its relative path must be non-blank and must not begin
                    // with a slash.
                    if (installed.plaintextSHA256 != expected.plaintextSHA256 ||
                        installed.byteCount != expected.byteCount ||
                        installed.mediaType != expected.mediaType ||
                        installed.relativePath.isBlank() ||
                        installed.relativePath.startsWith("/")
                    ) throw IllegalArgumentException("full-snapshot/private-file-integrity")
                }
            }
            // Any change to the head or the read-model tables since staging alters the
            // fingerprint, so the user must stage again against the current data.
            if (activeFingerprint(authenticatedOwnerUID) != stage.baselineFingerprint) {
                throw IllegalArgumentException("full-snapshot/preview-stale")
            }
            // Only one owner may hold a v4 head on this device at a time.
            if (dao.otherHeadOwner(authenticatedOwnerUID) != null) {
                throw IllegalArgumentException("full-snapshot/another-account-active")
            }

            val currentHead = dao.head(authenticatedOwnerUID)
            // With an active v4 head, pending legacy mutations block the import. A confirmed local
            // snapshot was built from this read model, so it is adopted and they stay for the next
            // capture.
            val localChangesPending = currentHead != null && database.syncQueueDao().hasLegacyMutations()
            if (localChangesPending && !confirmedLocal) {
                throw IllegalArgumentException("full-snapshot/local-changes-pending")
            }
            // Within this transaction this reads the same head as currentHead. For example, with
            // head revision 5 and epoch E, a snapshot in epoch E with revision 6 and baseRevision
            // 5 passes. Revision 5 fails as stale, baseRevision 4 fails as behind, and any other
            // epoch fails.
            dao.head(authenticatedOwnerUID)?.let { head ->
                if (head.snapshotContentHash == stage.contentHash) {
                    // The same content is already active, but no receipt exists for this batch.
                    throw IllegalStateException("full-snapshot/missing-idempotency-receipt")
                }
                if (head.syncEpoch != snapshot.syncEpoch) {
                    throw IllegalStateException("full-snapshot/epoch-mismatch")
                }
                if (snapshot.revision <= head.revision) {
                    throw IllegalStateException("full-snapshot/stale-revision")
                }
                if (snapshot.baseRevision < head.revision) {
                    throw IllegalStateException("full-snapshot/base-revision-behind")
                }
            }

            val oldRecords = dao.records(authenticatedOwnerUID).associateBy { it.recordID }
            val entities = snapshot.toEntities()
            val incomingIDs = incomingRecordIDs(entities)
            // Counts incoming records that differ from, or are missing among, the old ones, plus
            // old records that are dropped. For example, with old records a, b and c, and incoming
            // records a unchanged, b edited and a new d, the count is 1 for b, 1 for d and 1 for
            // the removed c, which gives 3.
            val modified = (entities.count { oldRecords[it.recordID] != it } +
                oldRecords.keys.count { it !in incomingIDs })

            if (currentHead == null) {
                // First v4 import: back up the pre-v4 read model and drop the legacy queue.
                archivePreV4ReadModel(authenticatedOwnerUID, snapshot.snapshotID)
                // This runs only on the first v4 import, after the backup above has captured the
                // outbox table.
                database.syncQueueDao().discardLegacyMutations()
            }

            // The owner's records are replaced as a whole rather than merged, so records absent
            // from the snapshot disappear.
            dao.deleteRecords(authenticatedOwnerUID)
            if (entities.isNotEmpty()) dao.insertRecords(entities)
            // When the manifest is empty, this branch clears the owner's private-file rows and
            // inserts none.
            if (canPromoteEncryptedArchive) {
                dao.deletePrivateFiles(authenticatedOwnerUID)
                if (installedPrivateFiles.isNotEmpty()) {
                    dao.insertPrivateFiles(
                        installedPrivateFiles.map {
                            FullAccountPrivateFileEntity(
                                authenticatedOwnerUID,
                                it.fileID,
                                snapshot.snapshotID,
                                it.relativePath,
                                it.plaintextSHA256,
                                it.byteCount,
                                it.mediaType,
                            )
                        },
                    )
                }
            }
            // The head keeps the stage's verified hash, which currentContentHash returns and later
            // promotions and adoptions compare against.
            dao.upsertHead(snapshot.toHeadEntity(stage.contentHash))
            // Rebuild the derived read model from the promoted snapshot, unless it holds newer local
            // changes; it now belongs to the authenticated owner, so the calendar and logbook
            // editors accept that owner's edits.
            if (!localChangesPending) FullAccountReadModelProjector().replaceWith(database, snapshot)
            // The calendar and logbook owner is bound even when the read-model rebuild is skipped
            // because of pending local changes.
            bindCalendarLogbookOwner(database, authenticatedOwnerUID, clock.instant().toString())
            // The receipt is written before the stage is deleted, all in one transaction, so a
            // retry by batch ID finds the receipt rather than an unknown stage.
            dao.insertReceipt(
                FullAccountImportReceiptEntity(
                    authenticatedOwnerUID,
                    stage.contentHash,
                    stage.batchID,
                    snapshot.snapshotID,
                    snapshot.revision,
                    modified,
                    clock.instant().toString(),
                ),
            )
            dao.deleteStage(batchID)
            FullAccountPromotionResult.Promoted(snapshot.snapshotID, snapshot.revision, modified)
        }

    /**
     * Returns null when the owner has no v4 head. Otherwise the rebuilt snapshot must belong to
     * that owner and pass validate, or the call throws.
     */
    override suspend fun exportCurrent(authenticatedOwnerUID: String): AccountSnapshotV4? =
        database.withTransaction {
            exportCurrentInternal(authenticatedOwnerUID)?.also {
                require(it.ownerUID == authenticatedOwnerUID) { "full-snapshot/owner-mismatch" }
                it.validate()
            }
        }

    /**
     * Stages and promotes a snapshot built on this device, skipping the receipt lookup that stage
     * performs. The stage and its promotion happen in one outer transaction, so nothing can change
     * the fingerprint between them.
     */
    suspend fun adoptConfirmedLocal(
        snapshot: AccountSnapshotV4,
        authenticatedOwnerUID: String,
        installedPrivateFiles: List<InstalledPrivateFile>? = null,
    ): FullAccountPromotionResult = database.withTransaction {
        val head = database.fullAccountDao().head(authenticatedOwnerUID)
        val normalized = snapshot.normalizeLocalPayload(authenticatedOwnerUID)
        normalized.validate()
        val hash = snapshotHash(fullAccountJson.encodeToString(AccountSnapshotV4.serializer(), normalized))
        // Already adopted: the head holds exactly this content.
        if (head != null && head.snapshotContentHash == hash) {
            // Because nothing is promoted again here, the reported changed-record count is 0.
            return@withTransaction FullAccountPromotionResult.AlreadyImported(normalized.snapshotID, normalized.revision, 0)
        }
        // Valid before any v4 head exists for this owner, or on the head the confirmed snapshot
        // was built on.
        require(head == null || head.revision == snapshot.baseRevision) {
            "full-snapshot/remote-already-active"
        }
        require(database.fullAccountDao().otherHeadOwner(authenticatedOwnerUID) == null) {
            "full-snapshot/another-account-active"
        }
        // Any earlier stage stored under this hash is replaced, whatever its status, so
        // promoteStage always finds a fresh row that is still staged.
        database.fullAccountDao().deleteStage(hash)
        database.fullAccountDao().insertStage(
            FullAccountImportStageEntity(
                hash,
                authenticatedOwnerUID,
                normalized.revision,
                hash,
                activeFingerprint(authenticatedOwnerUID),
                fullAccountJson.encodeToString(AccountSnapshotV4.serializer(), normalized),
                clock.instant().toString(),
                STATUS_STAGED,
            ),
        )
        // The stage was created a moment earlier in this transaction, so its fingerprint matches.
        // Files installed for this snapshot are handed on; without them, the files this device
        // already holds, so a manifest of Drive files it installed earlier promotes.
        val manifestIDs = PrivateFileManifest.decode(normalized.privateFileManifest.toString(), authenticatedOwnerUID).files.map { it.fileID }.toSet()
        // When no list is passed, the device's stored private-file rows are reused, but only those
        // whose IDs appear in this snapshot's manifest.
        val installed = installedPrivateFiles ?: database.fullAccountDao().privateFiles(authenticatedOwnerUID)
            .filter { it.fileID in manifestIDs }
            .map { InstalledPrivateFile(it.fileID, it.relativePath, it.plaintextSHA256, it.byteCount, it.mediaType) }
        // The nested withTransaction in promoteStage runs inside the outer transaction, so a
        // failed promotion also rolls back the stage inserted above.
        promoteStage(hash, authenticatedOwnerUID, installed, confirmedLocal = true)
    }

    override suspend fun currentContentHash(authenticatedOwnerUID: String): String? =
        database.withTransaction { database.fullAccountDao().head(authenticatedOwnerUID)?.snapshotContentHash }

    /**
     * Builds a single SHA-256 over two parts: the hash of the exported head snapshot, or
     * EMPTY_FINGERPRINT when there is no head, then a newline and the canonical encoding of every
     * read-model table.
     */
    private suspend fun activeFingerprint(ownerUID: String): String {
        // Covers the stored head and the read-model tables, so promotion can detect
        // changes made after the stage was created.
        val current = exportCurrentInternal(ownerUID)
        val base = current?.let { snapshotHash(fullAccountJson.encodeToString(AccountSnapshotV4.serializer(), it)) }
            ?: EMPTY_FINGERPRINT
        return CanonicalJson.sha256("$base\n${CanonicalJson.encode(readModelSnapshot())}")
    }

    /**
     * The upsert key combines owner and adopted snapshot ID, so archiving again for the same pair
     * replaces the earlier backup.
     */
    private suspend fun archivePreV4ReadModel(ownerUID: String, snapshotID: String) {
        // Keeps a copy of the pre-v4 tables, keyed by owner and adopted snapshot.
        val payload = CanonicalJson.encode(buildJsonObject {
            put("format", "mi-progra-android-pre-v4-read-model")
            put("schemaVersion", 1)
            put("ownerUID", ownerUID)
            put("adoptedSnapshotID", snapshotID)
            put("tables", readModelSnapshot())
        })
        database.localOnlyDao().upsert(
            LocalOnlyMetadataEntity(
                "pre-v4-backup:$ownerUID:$snapshotID",
                PRE_V4_BACKUP_CATEGORY,
                clock.instant().toString(),
                payload,
            ),
        )
    }

    /**
     * Dumps each listed table into a JSON object that maps the table name to an array of row
     * objects keyed by column name. The table names come only from PRE_V4_TABLES.
     */
    private fun readModelSnapshot(): JsonObject = buildJsonObject {
        PRE_V4_TABLES.forEach { table ->
            // Keep any future backup from swallowing its older backups.
            val suffix = if (table == "local_only_metadata") {
                " WHERE category != '$PRE_V4_BACKUP_CATEGORY'"
            } else {
                ""
            }
            // Sorting by rowid keeps the row order stable, so unchanged tables give the same
            // fingerprint on every call.
            val query = SimpleSQLiteQuery("SELECT * FROM `$table`$suffix ORDER BY rowid")
            put(table, database.query(query).use { cursor ->
                buildJsonArray {
                    val names = cursor.columnNames
                    while (cursor.moveToNext()) add(buildJsonObject {
                        names.indices.forEach { index -> put(names[index], cursor.cell(index)) }
                    })
                }
            })
        }
    }

    /**
     * Turns a cursor cell into JSON by its SQLite storage type: integers become longs, floats
     * become doubles, and nulls become JsonNull. Any other type is read as a string.
     */
    private fun android.database.Cursor.cell(index: Int): JsonElement =
        when (getType(index)) {
            android.database.Cursor.FIELD_TYPE_NULL -> JsonNull
            android.database.Cursor.FIELD_TYPE_INTEGER -> JsonPrimitive(getLong(index))
            android.database.Cursor.FIELD_TYPE_FLOAT -> JsonPrimitive(getDouble(index))
            // Blobs are wrapped as an object holding base64 text, so they never encode the same as
            // a text column.
            android.database.Cursor.FIELD_TYPE_BLOB -> buildJsonObject {
                put("base64", Base64.getEncoder().encodeToString(getBlob(index)))
            }
            else -> JsonPrimitive(getString(index))
        }

    /**
     * Rebuilds a snapshot from the stored head and record rows. The format name and version 4 are
     * fixed here rather than stored.
     */
    private suspend fun exportCurrentInternal(ownerUID: String): AccountSnapshotV4? {
        val dao = database.fullAccountDao()
        val head = dao.head(ownerUID) ?: return null
        // Records whose collection kind is not one of the six constants are not placed in any
        // collection.
        val grouped = dao.records(ownerUID).groupBy { it.collectionKind }
        return AccountSnapshotV4(
            "mi-progra-account-snapshot",
            4,
            head.snapshotID,
            ownerUID,
            head.syncEpoch,
            head.revision,
            head.baseRevision,
            head.idempotencyKey,
            head.sourceInstallationID,
            head.generatedAt,
            true,
            FullAccountCollections(
                profile = grouped.collection(COLLECTION_PROFILE, head.profileRevision),
                calendar = grouped.collection(COLLECTION_CALENDAR, head.calendarRevision),
                logbook = grouped.collection(COLLECTION_LOGBOOK, head.logbookRevision),
                documents = grouped.collection(COLLECTION_DOCUMENTS, head.documentsRevision),
                payroll = grouped.collection(COLLECTION_PAYROLL, head.payrollRevision),
                preferences = grouped.collection(COLLECTION_PREFERENCES, head.preferencesRevision),
            ),
            fullAccountJson.decodeFromString(
                JsonObject.serializer(),
                head.privateFileManifestJson,
            ),
        )
    }

    /**
     * A kind with no rows becomes an empty collection that still carries the head's revision for
     * it. Records are sorted back into the order they were stored in.
     */
    private fun Map<String, List<FullAccountRecordEntity>>.collection(
        kind: String,
        revision: Long,
    ): FullSyncCollection = FullSyncCollection(
        revision,
        get(kind).orEmpty().sortedBy { it.sourceOrder }
            .map { it.toContract() },
    )

    /**
     * Flattens the six collections into entity rows in a fixed order of kinds.
     */
    private fun AccountSnapshotV4.toEntities(): List<FullAccountRecordEntity> = buildList {
        addCollection(ownerUID, COLLECTION_PROFILE, collections.profile)
        addCollection(ownerUID, COLLECTION_CALENDAR, collections.calendar)
        addCollection(ownerUID, COLLECTION_LOGBOOK, collections.logbook)
        addCollection(ownerUID, COLLECTION_DOCUMENTS, collections.documents)
        addCollection(ownerUID, COLLECTION_PAYROLL, collections.payroll)
        addCollection(ownerUID, COLLECTION_PREFERENCES, collections.preferences)
    }

    private fun MutableList<FullAccountRecordEntity>.addCollection(
        ownerUID: String,
        kind: String,
        collection: FullSyncCollection,
    ) {
        // The position within the collection is stored as each row's order, which collection later
        // sorts by to restore the original record order.
        collection.records.forEachIndexed { index, record ->
            add(record.toEntity(ownerUID, kind, index))
        }
    }

    /**
     * The payload is stored as JSON text in the strict settings, or as null when the record has no
     * payload.
     */
    private fun FullSyncRecord.toEntity(ownerUID: String, kind: String, order: Int) =
        FullAccountRecordEntity(
            ownerUID,
            recordID,
            kind,
            order,
            entityType,
            revision,
            updatedAt,
            tombstone,
            deletedAt,
            contentHash,
            provenanceID,
            payload?.let { fullAccountJson.encodeToString(FullRecordPayload.serializer(), it) },
        )

    /**
     * The payload is decoded with the strict settings, so a stored payload with unknown keys
     * throws.
     */
    private fun FullAccountRecordEntity.toContract() = FullSyncRecord(
        recordID,
        entityType,
        revision,
        updatedAt,
        tombstone,
        contentHash,
        deletedAt,
        provenanceID,
        payloadJson?.let { fullAccountJson.decodeFromString(FullRecordPayload.serializer(), it) },
    )

    /**
     * The content hash is taken as given, the verified stage hash, rather than computed again from
     * this snapshot.
     */
    private fun AccountSnapshotV4.toHeadEntity(contentHash: String) = FullAccountHeadEntity(
        ownerUID = ownerUID,
        snapshotID = snapshotID,
        syncEpoch = syncEpoch,
        revision = revision,
        baseRevision = baseRevision,
        idempotencyKey = idempotencyKey,
        sourceInstallationID = sourceInstallationID,
        generatedAt = generatedAt,
        profileRevision = collections.profile.revision,
        calendarRevision = collections.calendar.revision,
        logbookRevision = collections.logbook.revision,
        documentsRevision = collections.documents.revision,
        payrollRevision = collections.payroll.revision,
        preferencesRevision = collections.preferences.revision,
        privateFileManifestJson = fullAccountJson.encodeToString(JsonObject.serializer(), privateFileManifest),
        snapshotContentHash = contentHash,
    )

    /**
     * Parses the serialized text and hashes its canonical form, so key order and whitespace in the
     * input do not change the result.
     */
    private fun snapshotHash(serialized: String): String = CanonicalJson.sha256(Json.parseToJsonElement(serialized))

    /**
     * A set makes the membership checks in the change count constant-time.
     */
    private fun incomingRecordIDs(records: List<FullAccountRecordEntity>): Set<String> =
        records.asSequence().map(FullAccountRecordEntity::recordID).toSet()

    /**
     * Normalization keeps the content as it is, so the staged hash stays the one the server holds;
     * it only binds the snapshot to the authenticated owner.
     */
    private fun AccountSnapshotV4.normalizeImportPayload(authenticatedOwnerUID: String): AccountSnapshotV4 {
        // A mismatch throws IllegalArgumentException carrying the owner-mismatch code.
        require(ownerUID == authenticatedOwnerUID) { "full-snapshot/owner-mismatch" }
        return this
    }

    private fun AccountSnapshotV4.normalizeLocalPayload(authenticatedOwnerUID: String): AccountSnapshotV4 =
        normalizeImportPayload(authenticatedOwnerUID)

    companion object {
        // Tables captured in the read-model fingerprint and in the pre-v4 backup.
        private val PRE_V4_TABLES = listOf(
            "profile_records",
            "calendar_records",
            "logbook_records",
            "settings_records",
            "local_only_metadata",
            "sync_outbox",
            "roster_provenance",
            "calendar_history",
        )
        // Backup rows carry this category, which readModelSnapshot filters out of the metadata
        // table.
        private const val PRE_V4_BACKUP_CATEGORY = "full-account-pre-v4-backup"
        // Stands in for the head part of the fingerprint when the owner has no head, so the
        // read-model tables alone still give a stable value.
        private val EMPTY_FINGERPRINT = CanonicalJson.sha256("full-account-empty-v1")
        // The only status that stage writes and promoteStage accepts.
        private const val STATUS_STAGED = "staged"
        private const val COLLECTION_PROFILE = "profile"
        private const val COLLECTION_CALENDAR = "calendar"
        private const val COLLECTION_LOGBOOK = "logbook"
        private const val COLLECTION_DOCUMENTS = "documents"
        private const val COLLECTION_PAYROLL = "payroll"
        private const val COLLECTION_PREFERENCES = "preferences"
        /**
         * The one content hash of a v4 snapshot, shared by the vault, the sync coordinator and both
         * codecs: the canonical form of its strict encoding.
         */
        internal fun snapshotContentHash(snapshot: AccountSnapshotV4): String =
            CanonicalJson.sha256(Json.parseToJsonElement(fullAccountJson.encodeToString(AccountSnapshotV4.serializer(), snapshot)))

        // Strict settings: defaults and nulls are written, unknown keys are rejected.
        internal val fullAccountJson = Json {
            encodeDefaults = true
            explicitNulls = true
            ignoreUnknownKeys = false
        }
    }
}
