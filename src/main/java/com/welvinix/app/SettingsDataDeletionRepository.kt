/*
 * Deletes the current local account's data for a chosen scope and returns a count of affected
 * items. After an ownership check, synced calendar and logbook records are rewritten as tombstones
 * through the local mutation repository, and local-only document and payroll entries are deleted
 * and journalled. Expiry schedules for deleted documents are cancelled last.
 */
package com.welvinix.app

import android.content.Context
import androidx.room.withTransaction
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.sync.CanonicalJson
import com.welvinix.core.data.sync.LocalMutationRepository
import com.welvinix.core.data.sync.toSyncRecord
import com.welvinix.feature.documents.PersonalDocumentItem
import java.time.Instant
import java.util.UUID

internal class SettingsDataDeletionRepository(
    private val database: MiPrograDatabase,
    private val account: LocalAccountAccess,
    private val context: Context? = null,
) {
    suspend fun delete(scope: SettingsDeletionScope): Int = account.withLocalAccount { accountId ->
        val bundle = database.fullAccountDao().head(accountId)
        // Throws IllegalStateException unless this account has a head bundle and no other owner
        // holds one, before anything is written.
        check(bundle != null && database.fullAccountDao().otherHeadOwner(accountId) == null) { "account/owner-mismatch" }
        var total = 0
        // FLIGHTS_AND_LOGBOOK and ALL_APP_DATA both tombstone; records that are already tombstoned
        // are skipped and not counted.
        if (scope != SettingsDeletionScope.DOCUMENTS) {
            val mutations = LocalMutationRepository(database)
            val deletedAt = Instant.now().toString()
            val batchId = UUID.randomUUID()
            val records = database.syncRecordDao().calendarRecords().filterNot { it.tombstone }.map { it.toSyncRecord() } +
                database.syncRecordDao().logbookRecords().filterNot { it.tombstone }.map { it.toSyncRecord() }
            for (record in records) {
                // Tombstone copy: bumped revision, deletion timestamps, tombstone hash and a cleared last field.
                val deleted = record.copy(
                    record.component1(),
                    record.component2(),
                    record.revision + 1,
                    deletedAt,
                    true,
                    CanonicalJson.tombstoneHash,
                    deletedAt,
                    record.component8(),
                    null,
                )
                // The key combines one batch UUID per call with the entity type and record ID;
                // only puts returning true add to the count.
                if (mutations.put(accountId, deleted, "settings-delete:$batchId:${record.entityType}:${record.recordID}")) total++
            }
        }
        if (scope == SettingsDeletionScope.FLIGHTS_AND_LOGBOOK) return@withLocalAccount total
        val categories = if (scope == SettingsDeletionScope.DOCUMENTS) listOf("personal-document-metadata-v1")
            else listOf("personal-document-metadata-v1", "payroll-local-v1")
        val deletedDocumentIDs = mutableListOf<String>()
        // Each category commits in its own transaction, so with ALL_APP_DATA the document rows are
        // committed before the payroll rows are read.
        for (category in categories) database.withTransaction {
            val local = database.localOnlyDao()
            for (entity in local.categorySnapshot(category)) {
                local.delete(entity.localID)
                if (category == "personal-document-metadata-v1") deletedDocumentIDs += entity.localID
                LocalAccountMutationJournal(database).delete(entity.localID, if (category == "personal-document-metadata-v1") "document.credential" else "payroll.document")
                total++
            }
        }
        // Runs only after every transaction has committed; with a null context, expiry work for
        // the deleted documents stays scheduled.
        context?.let { applicationContext -> deletedDocumentIDs.forEach { id -> DocumentExpiryScheduler.cancel(applicationContext, PersonalDocumentItem(id, "")) } }
        // Example: ALL_APP_DATA with three live calendar records, two logbook records, four
        // documents and one payroll entry, with every put succeeding, returns 10.
        total
    }
}
