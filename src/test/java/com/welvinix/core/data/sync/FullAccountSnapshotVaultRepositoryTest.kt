/*
 * Drives FullAccountSnapshotVaultRepository through stage and promote for one owner. stage returns
 * Staged with a batch ID and content hash. It returns AlreadyStaged when the same snapshot is
 * already waiting, and AlreadyImported once the snapshot has been promoted. A local-only row
 * written between staging and promotion makes promote throw with full-snapshot/preview-stale. The
 * snapshot is then staged again and promotes. The master helper builds a version 4 snapshot
 * holding one profile record and an empty private-files manifest.
 */
package com.welvinix.core.data.sync

import android.content.Context
import com.welvinix.core.data.local.LocalOnlyMetadataEntity
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.model.contracts.AccountSnapshotV4
import com.welvinix.core.model.contracts.FullAccountCollections
import com.welvinix.core.model.contracts.FullRecordPayload
import com.welvinix.core.model.contracts.FullSyncCollection
import com.welvinix.core.model.contracts.FullSyncRecord
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FullAccountSnapshotVaultRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val database = MiPrograDatabase.create(context)
    /**
     * The vault shares this database, so a row written through localOnlyDao is visible when
     * promote runs.
     */
    private val vault = FullAccountSnapshotVaultRepository(database)

    @After
    fun close() = database.close()

    @Test
    fun aSnapshotLeftStagedByAFailedPromotionIsStagedAgainAndThenImportedOnce() = runBlocking {
        val snapshot = master()
        val staged = vault.stage(snapshot, OWNER) as FullAccountStageResult.Staged
        // The staged hash equals contentHash computed on the snapshot directly.
        assertEquals(vault.contentHash(snapshot), staged.contentHash)
        // A local change after staging makes the staged preview stale.
        database.localOnlyDao().upsert(LocalOnlyMetadataEntity("document:passport:01", "personal-document-metadata-v1", "2025-05-02T08:00:00Z", "{}"))
        // promote throws IllegalArgumentException, and its message names the stale preview.
        val stale = assertThrows(IllegalArgumentException::class.java) {
            runBlocking { vault.promote(staged.batchID, OWNER) }
        }
        assertEquals("full-snapshot/preview-stale", stale.message)

        // Staging after the stale failure gives a new Staged result; staging once more returns
        // AlreadyStaged with that batch ID and hash.
        val again = vault.stage(snapshot, OWNER) as FullAccountStageResult.Staged
        assertEquals(FullAccountStageResult.AlreadyStaged(again.batchID, again.contentHash), vault.stage(snapshot, OWNER))
        assertTrue(vault.promote(again.batchID, OWNER) is FullAccountPromotionResult.Promoted)
        // After promotion the owner's current content hash equals the one from the first staging,
        // since the snapshot itself is unchanged.
        assertEquals(staged.contentHash, vault.currentContentHash(OWNER))
        // The profile record's displayName ends up in the sync record table's profile row.
        assertEquals("Ana Pérez", database.syncRecordDao().profile()?.payloadJson?.toJsonObject()?.get("displayName")?.jsonPrimitive?.content)
        // A further stage of the same snapshot reports it as already imported under its snapshot
        // ID.
        assertEquals(FullAccountStageResult.AlreadyImported(snapshot.snapshotID, staged.contentHash), vault.stage(snapshot, OWNER))
    }

    private fun master(): AccountSnapshotV4 {
        // The profile payload has a displayName and an empty map as its second field.
        val payload = FullRecordPayload(buildJsonObject { put("displayName", "Ana Pérez") }, emptyMap())
        // The record's content hash is the SHA-256 of the payload encoded with the
        // FullRecordPayload serializer, so hash and payload agree.
        val profile = FullSyncRecord(
            "profile:crew:0001", "profile.crew", 1, "2025-05-01T08:00:00Z", false,
            CanonicalJson.sha256(Json.encodeToJsonElement(FullRecordPayload.serializer(), payload)), payload = payload,
        )
        // The first argument matches the list size: 0 here and 1 for the profile collection.
        val empty = FullSyncCollection(0, emptyList())
        return AccountSnapshotV4(
            "mi-progra-account-snapshot", 4, "snapshot:other-platform:0001", OWNER, EPOCH, 1, 0,
            "idempotency:other-platform:0001", "installation:other-platform", "2025-05-01T08:00:00Z", true,
            FullAccountCollections(FullSyncCollection(1, listOf(profile)), empty, empty, empty, empty, empty),
            buildJsonObject {
                // The private-files manifest repeats the snapshot's owner and epoch, uses revision
                // 1 and lists no files.
                put("format", "mi-progra-private-files")
                put("schemaVersion", 1)
                put("ownerUID", OWNER)
                put("epoch", EPOCH)
                put("revision", 1)
                put("files", JsonArray(emptyList()))
            },
        )
    }

    private companion object {
        const val OWNER = "account-uid-0001"
        const val EPOCH = "epoch:other-platform:0001"
    }
}
