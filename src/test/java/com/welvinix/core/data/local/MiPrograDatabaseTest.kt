/*
 * Exercises the database through LocalMutationRepository and its DAOs. Records go in through put
 * with an owner and a mutation key, then are read back through syncRecordDao, the active calendar
 * and logbook flows, and the sync queue. A deletion is a put of a copy with a higher revision, the
 * tombstone hash and no payload. After it, the active flows drop the row while the stored row
 * stays. The last test writes local-only metadata and cached family grants straight through
 * localOnlyDao, without the mutation repository.
 */
package com.welvinix.core.data.local

import android.content.Context
import com.welvinix.core.data.sync.CanonicalJson
import com.welvinix.core.data.sync.LocalMutationRepository
import com.welvinix.core.model.contracts.SyncRecord
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MiPrograDatabaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so every test opens its own database here, and
     * the After method closes it.
     */
    private val database = MiPrograDatabase.create(context)

    @After
    fun close() = database.close()

    @Test
    fun aCalendarRecordIsSavedReadBackAndLeavesTheActiveCalendarWhenDeleted() = runBlocking {
        val mutations = LocalMutationRepository(database)
        val payload = buildJsonObject {
            put("operationalDate", "2025-05-14")
            put("title", "Simulador")
        }
        // Positional fields are record ID, entity type, revision 1, update time, not tombstoned,
        // and the canonical SHA-256 of the payload, which put checks against the payload (see the
        // edit:c case below).
        val saved = SyncRecord("calendar:sim:0001", "calendar.activity", 1, "2025-05-01T08:00:00Z", false, CanonicalJson.sha256(payload), payload = payload)
        // put returns true when the mutation is accepted and queued; replaying the same record and
        // key returns false.
        assertTrue(mutations.put(OWNER, saved, "edit:1"))

        val dao = database.syncRecordDao()
        // The stored row carries the payload's operationalDate as its own field next to the
        // payload's JSON text.
        val stored = requireNotNull(dao.calendarRecord(saved.recordID))
        assertEquals("2025-05-14", stored.operationalDate)
        assertEquals(payload.toString(), stored.payloadJson)
        assertEquals(listOf(saved.recordID), dao.observeActiveCalendar().first().map { it.recordID })

        // A deletion is a copy with revision 2, a later update time, the fixed tombstone hash, a
        // deletion time and no payload.
        val deleted = saved.copy(revision = 2, updatedAt = "2025-05-02T08:00:00Z", tombstone = true, contentHash = CanonicalJson.tombstoneHash, deletedAt = "2025-05-02T08:00:00Z", payload = null)
        assertTrue(mutations.put(OWNER, deleted, "delete:1"))
        assertTrue(dao.observeActiveCalendar().first().isEmpty())
        // The row is kept as a tombstone rather than removed, so calendarRecords still returns it.
        assertTrue(dao.calendarRecords().single().tombstone)

        // Both edits are journalled for the full-account capture, and the owner's generation
        // counts them.
        val queue = database.syncQueueDao()
        // Keys are sorted because the queue's order is not part of what is checked.
        assertEquals(listOf("delete:1", "edit:1"), queue.legacyMutationKeys().sorted())
        assertTrue(queue.hasPendingMutation(saved.recordID, saved.entityType))
        // localGeneration is 2 here, one for each of the two accepted puts for this owner.
        assertEquals(2L, queue.state(OWNER)?.localGeneration)
    }

    @Test
    fun aLogbookRecordIsSavedAndTombstonedTheSameWay() = runBlocking {
        val mutations = LocalMutationRepository(database)
        val payload = buildJsonObject {
            put("operationalDate", "2025-05-10")
            put("flightNumber", "IB3456")
        }
        val flight = SyncRecord("logbook:ib3456:0001", "logbook.flight", 1, "2025-05-10T10:00:00Z", false, CanonicalJson.sha256(payload), payload = payload)
        mutations.put(OWNER, flight, "logbook:1")
        val dao = database.syncRecordDao()
        assertEquals(listOf(flight.recordID), dao.observeActiveLogbook().first().map { it.recordID })

        // Same tombstone shape as the calendar case: revision 2, tombstone hash, deletion time and
        // no payload.
        mutations.put(OWNER, flight.copy(revision = 2, updatedAt = "2025-05-11T10:00:00Z", tombstone = true, contentHash = CanonicalJson.tombstoneHash, deletedAt = "2025-05-11T10:00:00Z", payload = null), "logbook:2")
        assertTrue(dao.observeActiveLogbook().first().isEmpty())
        assertNull(dao.logbookRecord(flight.recordID)?.payloadJson)
    }

    @Test
    fun aLocalMutationMustAdvanceTheRevisionAndARetryIsNotQueuedTwice() = runBlocking {
        val mutations = LocalMutationRepository(database)
        val payload = buildJsonObject { put("operationalDate", "2025-05-14") }
        // Revision starts at 3 so the changed copies below can try both the same revision and
        // revision 4.
        val record = SyncRecord("calendar:sim:0002", "calendar.activity", 3, "2025-05-01T08:00:00Z", false, CanonicalJson.sha256(payload), payload = payload)
        assertTrue(mutations.put(OWNER, record, "edit:a"))
        // Replaying the same record under the same key counts as a retry, so it yields false and
        // queues nothing.
        assertFalse(mutations.put(OWNER, record, "edit:a"))

        val changed = buildJsonObject { put("operationalDate", "2025-05-15") }
        // A different payload at the unchanged revision 3 is rejected, because a local mutation
        // has to raise the revision.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { mutations.put(OWNER, record.copy(contentHash = CanonicalJson.sha256(changed), payload = changed), "edit:b") }
        }
        // A payload that does not hash to its content hash is refused before anything is written.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { mutations.put(OWNER, record.copy(revision = 4, payload = changed), "edit:c") }
        }
        // Only edit:a reached the queue: the retry added nothing and both rejected puts threw
        // before writing.
        assertEquals(listOf("edit:a"), database.syncQueueDao().legacyMutationKeys())
    }

    @Test
    fun localOnlyRowsAndCachedFamilyGrantsAreStoredAndReadBack() = runBlocking {
        val local = database.localOnlyDao()
        // Fields are local ID, category, update time and JSON text; the optional fifth field, set
        // on the payroll row, is a relative path to an encrypted file.
        val document = LocalOnlyMetadataEntity("document:passport:01", "personal-document-metadata-v1", "2025-05-01T08:00:00Z", """{"title":"Pasaporte"}""")
        local.upsert(document)
        local.upsert(LocalOnlyMetadataEntity("payroll:2025-04:01", "payroll-local-v1", "2025-05-01T08:00:00Z", """{"type":"PAYSLIP"}""", "private-imports/payslip.pdf"))
        assertEquals(document, local.metadata(document.localID))
        // observeCategory filters by category, so the payroll row is absent from this list.
        assertEquals(listOf(document), local.observeCategory("personal-document-metadata-v1").first())
        assertEquals("private-imports/payslip.pdf", local.categorySnapshot("payroll-local-v1").single().encryptedFileRelativePath)

        local.delete(document.localID)
        assertNull(local.metadata(document.localID))

        // The grant is cached under OWNER and read back whole through observeFamilyGrants until
        // clearFamilyGrants empties the cache.
        val grant = FamilyGrantCacheEntity("grant:family:0001", OWNER, "family-uid-0001", "Luis", "active", "2025-05-01T08:00:00Z", """{"events":[]}""")
        local.upsertFamilyGrant(grant)
        assertEquals(listOf(grant), local.observeFamilyGrants().first())
        local.clearFamilyGrants()
        assertTrue(local.observeFamilyGrants().first().isEmpty())
    }

    private companion object {
        const val OWNER = "account-uid-0001"
    }
}
