/*
 * Performs a three-way merge of full account snapshots: from a common base, a local and a remote
 * snapshot it decides record by record which version survives, and builds a new snapshot at the
 * requested revision. merge checks the inputs, flattens each snapshot into an inventory keyed by
 * recordID, and picks a side for every record ID. If both sides changed a record in different ways
 * it stops with a Conflicted result. Otherwise the picked records are regrouped into their
 * collections, a private-file manifest is rebuilt from them, and the result is validated and
 * returned as Merged. The planner holds no fields, so calls are independent.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV4
import com.welvinix.core.model.contracts.FullAccountCollections
import com.welvinix.core.model.contracts.FullSyncCollection
import com.welvinix.core.model.contracts.FullSyncRecord
import com.welvinix.core.model.contracts.PrivateFileManifest
import com.welvinix.core.model.contracts.PrivateFileStorage
import com.welvinix.core.model.contracts.PrivateManifestFile
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class FullAccountThreeWayMergePlanner {
    fun merge(
        base: AccountSnapshotV4,
        local: AccountSnapshotV4,
        remote: AccountSnapshotV4,
        request: FullAccountMergeRequest,
    ): FullAccountMergeResult {
        // Each snapshot goes through validate before anything is compared.
        listOf(base, local, remote).forEach(AccountSnapshotV4::validate)
        require(base.ownerUID == local.ownerUID && local.ownerUID == remote.ownerUID) { "full-merge/owner-mismatch" }
        require(base.syncEpoch == local.syncEpoch && local.syncEpoch == remote.syncEpoch) { "full-merge/epoch-mismatch" }
        // The merge must build on exactly the remote revision and move forward. With remote at
        // revision 7, the request needs baseRevision 7 and a revision of 8 or more, so a stale
        // base fails with invalid-revision.
        require(request.baseRevision == remote.revision && request.revision > request.baseRevision) { "full-merge/invalid-revision" }

        val baseRecords = inventory(base)
        val localRecords = inventory(local)
        val remoteRecords = inventory(remote)
        val conflicts = mutableListOf<FullAccountRecordConflict>()
        val selected = mutableListOf<SelectedRecord>()

        // Walking the sorted union of all IDs covers records added, kept or removed on any side.
        // It also gives a stable order to both the conflicts and the selected list.
        for (recordID in (baseRecords.keys + localRecords.keys + remoteRecords.keys).sorted()) {
            val baseValue = baseRecords[recordID]
            val localValue = localRecords[recordID]
            val remoteValue = remoteRecords[recordID]
            // A missing record counts as changed only against a present one, since equivalent
            // treats two nulls as equal, so a record created on one side shows as changed there.
            val localChanged = !equivalent(localValue?.record, baseValue?.record)
            val remoteChanged = !equivalent(remoteValue?.record, baseValue?.record)
            // If local is unchanged, remote wins, and a remote deletion yields null and drops the
            // record. Else if remote is unchanged, local wins. Else an identical change on both
            // sides is kept once as BOTH, using the remote copy. Example: base A, local A, remote
            // B keeps B; base A, local missing, remote A drops the record.
            val chosen = when {
                !localChanged -> remoteValue?.let { SelectedRecord(it, RecordSource.REMOTE) }
                !remoteChanged -> localValue?.let { SelectedRecord(it, RecordSource.LOCAL) }
                equivalent(localValue?.record, remoteValue?.record) -> remoteValue?.let { SelectedRecord(it, RecordSource.BOTH) }
                else -> {
                    // The entity type is taken from the first present version, so a record deleted
                    // on one side still reports its type.
                    conflicts += FullAccountRecordConflict(
                        recordID = recordID,
                        entityType = localValue?.record?.entityType
                            ?: remoteValue?.record?.entityType
                            ?: baseValue?.record?.entityType
                            ?: "unknown",
                        base = baseValue?.record,
                        local = localValue?.record,
                        remote = remoteValue?.record,
                    )
                    // Returning null keeps the record out of selected, while the loop goes on so
                    // that every conflict is reported together.
                    null
                }
            }
            chosen?.let(selected::add)
        }
        // Any conflict aborts the whole merge, so no partial snapshot is built.
        if (conflicts.isNotEmpty()) return FullAccountMergeResult.Conflicted(conflicts)

        val manifest = mergeManifest(base, local, remote, selected, request.revision)
        // A record lands in the collection it had on the side it was chosen from, because groupBy
        // reads that side's inventory entry.
        val grouped = selected.groupBy { it.value.collection }
        // Owner and epoch come from local, which the earlier checks proved equal on all three
        // inputs. Revisions and identity fields come from the request.
        val merged = AccountSnapshotV4(
            "mi-progra-account-snapshot",
            4,
            snapshotID = request.snapshotID,
            ownerUID = local.ownerUID,
            syncEpoch = local.syncEpoch,
            revision = request.revision,
            baseRevision = request.baseRevision,
            idempotencyKey = request.idempotencyKey,
            sourceInstallationID = request.sourceInstallationID,
            generatedAt = request.generatedAt,
            true,
            collections = FullAccountCollections(
                profile = mergeCollection(request, grouped, CollectionKind.PROFILE),
                calendar = mergeCollection(request, grouped, CollectionKind.CALENDAR),
                logbook = mergeCollection(request, grouped, CollectionKind.LOGBOOK),
                documents = mergeCollection(request, grouped, CollectionKind.DOCUMENTS),
                payroll = mergeCollection(request, grouped, CollectionKind.PAYROLL),
                preferences = mergeCollection(request, grouped, CollectionKind.PREFERENCES),
            ),
            privateFileManifest = manifest,
        )
        // The merged snapshot goes through the same validate as the inputs before it is returned.
        merged.validate()
        return FullAccountMergeResult.Merged(merged)
    }

    /**
     * Every collection is stamped with the new request revision, even if none of its records
     * changed. A kind with no selected records becomes an empty collection, and records are sorted
     * by recordID.
     */
    private fun mergeCollection(
        request: FullAccountMergeRequest,
        grouped: Map<CollectionKind, List<SelectedRecord>>,
        kind: CollectionKind,
    ): FullSyncCollection = FullSyncCollection(
        revision = request.revision,
        records = (grouped[kind] ?: emptyList())
            .map { it.value.record }
            .sortedBy(FullSyncRecord::recordID),
    )

    private fun mergeManifest(
        base: AccountSnapshotV4,
        local: AccountSnapshotV4,
        remote: AccountSnapshotV4,
        selected: List<SelectedRecord>,
        revision: Long,
    ): JsonObject {
        // Each side's manifest is parsed from its JSON text against that snapshot's owner and
        // indexed by fileID. associateBy keeps the last entry if a fileID repeats.
        val manifests = mapOf(
            RecordSource.BASE to PrivateFileManifest.decode(base.privateFileManifest.toString(), base.ownerUID),
            RecordSource.LOCAL to PrivateFileManifest.decode(local.privateFileManifest.toString(), local.ownerUID),
            RecordSource.REMOTE to PrivateFileManifest.decode(remote.privateFileManifest.toString(), remote.ownerUID),
        ).mapValues { (_, manifest) ->
            manifest.files.associateBy(PrivateManifestFile::fileID)
        }
        // The manifest is rebuilt from the selected records only. Files of tombstoned or
        // non-stored-file records, and files with no record, are dropped, and a kept file lists
        // only records that are still live.
        val live = selected.filterNot { it.value.record.tombstone }
        // These live IDs are used below to prune each kept file's recordIDs.
        val liveIDs = live.map { it.value.record.recordID }.toSet()
        val files = live
            .filter { it.value.record.entityType == "document.stored-file" }
            .map { selectedRecord ->
                val fileID = selectedRecord.value.record.payload?.attributes
                    ?.get("fileID")?.jsonPrimitive?.contentOrNull
                    ?: throw IllegalArgumentException("full-merge/stored-file-id-missing")
                // The file descriptor is read from the manifest of the side the record was chosen
                // from, so a local choice needs the file in the local manifest, or it fails with
                // file-missing.
                when (selectedRecord.source) {
                    RecordSource.LOCAL -> manifests.getValue(RecordSource.LOCAL)[fileID]
                        ?: throw IllegalArgumentException("full-merge/file-missing")
                    RecordSource.REMOTE -> manifests.getValue(RecordSource.REMOTE)[fileID]
                        ?: throw IllegalArgumentException("full-merge/file-missing")
                    // Both sides hold the same record; their file descriptors must
                    // match, and a Google Drive copy is preferred.
                    RecordSource.BOTH -> preferredPortableFile(
                        manifests.getValue(RecordSource.LOCAL)[fileID],
                        manifests.getValue(RecordSource.REMOTE)[fileID],
                    )
                    RecordSource.BASE -> manifests.getValue(RecordSource.BASE)[fileID]
                        ?: throw IllegalArgumentException("full-merge/file-missing")
                }
            }
            .map { file -> file.copy(recordIDs = file.recordIDs.filter { it in liveIDs }) }
            .sortedBy(PrivateManifestFile::fileID)
        // ownerUID and epoch come from local, which matches the other inputs, and revision is the
        // new request revision.
        return buildJsonObject {
            put("format", "mi-progra-private-files")
            put("schemaVersion", 1)
            put("ownerUID", local.ownerUID)
            put("epoch", local.syncEpoch)
            put("revision", revision)
            put("files", buildJsonArray { files.forEach { add(encodeFile(it)) } })
        }
    }

    /**
     * If only one side lists the file, it stands in for both, so the check passes and that copy is
     * returned; if neither side lists it, the merge fails. Apart from storage, all listed metadata
     * must match exactly, with recordIDs in the same order.
     */
    private fun preferredPortableFile(
        local: PrivateManifestFile?,
        remote: PrivateManifestFile?,
    ): PrivateManifestFile {
        val resolvedLocal = local ?: remote ?: throw IllegalArgumentException("full-merge/file-missing")
        val resolvedRemote = remote ?: resolvedLocal
        require(
            resolvedLocal.fileID == resolvedRemote.fileID &&
                resolvedLocal.category == resolvedRemote.category &&
                resolvedLocal.recordIDs == resolvedRemote.recordIDs &&
                resolvedLocal.displayName == resolvedRemote.displayName &&
                resolvedLocal.mediaType == resolvedRemote.mediaType &&
                resolvedLocal.plaintextSHA256 == resolvedRemote.plaintextSHA256 &&
                resolvedLocal.byteCount == resolvedRemote.byteCount,
        ) { "full-merge/file-metadata-diverged" }
        // Remote wins unless only local uses GoogleDrive storage. Drive on both sides gives
        // remote, Local on both gives remote, and Drive local with Local remote gives local.
        return if (
            resolvedRemote.storage is PrivateFileStorage.GoogleDrive ||
            resolvedLocal.storage !is PrivateFileStorage.GoogleDrive
        ) {
            resolvedRemote
        } else {
            resolvedLocal
        }
    }

    /**
     * Writes each descriptor field by name. Storage becomes a nested object whose kind tag decides
     * which fields follow it.
     */
    private fun encodeFile(file: PrivateManifestFile): JsonObject = buildJsonObject {
        put("fileID", file.fileID)
        put("category", file.category)
        put("recordIDs", buildJsonArray { file.recordIDs.forEach { add(it) } })
        put("displayName", file.displayName)
        put("mediaType", file.mediaType)
        put("plaintextSHA256", file.plaintextSHA256)
        put("byteCount", file.byteCount)
        put(
            "storage",
            when (val storage = file.storage) {
                is PrivateFileStorage.Local -> buildJsonObject {
                    put("kind", "local")
                    put("sourceInstallationID", storage.sourceInstallationID)
                }
                is PrivateFileStorage.GoogleDrive -> buildJsonObject {
                    put("kind", "googleDrive")
                    put("cipherFormat", storage.cipherFormat)
                    put("connectionID", storage.connectionID)
                    put("objectID", storage.objectID)
                    put("ciphertextSHA256", storage.ciphertextSHA256)
                    put("ciphertextByteCount", storage.ciphertextByteCount)
                }
            },
        )
    }

    /**
     * Flattens all six collections into one map keyed by recordID, remembering each record's
     * collection. A recordID seen twice anywhere in one snapshot fails with duplicate-record.
     */
    private fun inventory(snapshot: AccountSnapshotV4): Map<String, InventoryRecord> {
        val rows = mutableMapOf<String, InventoryRecord>()
        fun add(kind: CollectionKind, records: List<FullSyncRecord>) {
            records.forEach { record ->
                require(rows.put(record.recordID, InventoryRecord(kind, record)) == null) { "full-merge/duplicate-record" }
            }
        }
        add(CollectionKind.PROFILE, snapshot.collections.profile.records)
        add(CollectionKind.CALENDAR, snapshot.collections.calendar.records)
        add(CollectionKind.LOGBOOK, snapshot.collections.logbook.records)
        add(CollectionKind.DOCUMENTS, snapshot.collections.documents.records)
        add(CollectionKind.PAYROLL, snapshot.collections.payroll.records)
        add(CollectionKind.PREFERENCES, snapshot.collections.preferences.records)
        return rows
    }

    /**
     * Records are compared by content fields only; recordID is not compared, since merge always
     * passes versions stored under the same ID. Null matches only null.
     */
    private fun equivalent(left: FullSyncRecord?, right: FullSyncRecord?): Boolean =
        when {
            left == null || right == null -> left == right
            else -> left.entityType == right.entityType
                && left.tombstone == right.tombstone
                && left.contentHash == right.contentHash
                && left.deletedAt == right.deletedAt
                && left.provenanceID == right.provenanceID
                && left.payload == right.payload
        }

    private enum class CollectionKind { PROFILE, CALENDAR, LOGBOOK, DOCUMENTS, PAYROLL, PREFERENCES }
    /**
     * BASE, LOCAL and REMOTE also key the manifests in mergeManifest. BOTH marks a record that
     * both sides changed identically.
     */
    private enum class RecordSource { BASE, LOCAL, REMOTE, BOTH }
    private data class InventoryRecord(val collection: CollectionKind, val record: FullSyncRecord)
    /**
     * Pairs a chosen inventory entry with the side it came from, and that source decides which
     * manifest supplies its file.
     */
    private data class SelectedRecord(val value: InventoryRecord, val source: RecordSource)
}
