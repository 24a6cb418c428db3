/*
 * Covers CalendarEditController, which edits one calendar activity at a time through a draft. The
 * flow is new() or open(id), then update(copy), then save() or delete(). The tests read the
 * results back through CalendarRepository and the sync record DAO. A shared setup signs in a pilot
 * on a fresh database. The last test imports a roster, edits the imported flight by hand and
 * checks that a later roster's change to it is sent to review.
 */
package com.welvinix.app

import android.content.Context
import com.welvinix.core.data.calendar.CalendarRepository
import com.welvinix.core.data.calendar.RosterImportRepository
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.domain.roster.RosterActivitySemantic
import com.welvinix.core.domain.roster.RosterDocumentMetadata
import com.welvinix.core.domain.roster.RosterMergeDecision
import com.welvinix.core.domain.roster.RosterParseResult
import com.welvinix.core.domain.roster.RosterParsedItem
import com.welvinix.core.domain.roster.RosterParsedKind
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CalendarEditControllerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var database: MiPrograDatabase
    private lateinit var account: RecoveryController
    private lateinit var edit: CalendarEditController
    private lateinit var calendar: CalendarRepository

    /**
     * The order matters: the database must exist before the signed-in account, and both are needed
     * to build the edit controller and the repository.
     */
    @Before
    fun signIn() = runBlocking {
        database = MiPrograDatabase.create(context)
        account = signedInPilot(context, database)
        edit = CalendarEditController(database, account)
        calendar = CalendarRepository(database.syncRecordDao(), database.localOnlyDao())
    }

    @After
    fun close() = database.close()

    @Test
    fun anActivityIsAddedEditedAndDeleted() = runBlocking {
        // new() puts an empty draft with isNew set into edit.draft, and save() turns it into a
        // stored activity.
        edit.new()
        val draft = requireNotNull(edit.draft.value)
        assertTrue(draft.isNew)
        edit.update(draft.copy(title = "Simulador", code = "SIM", date = "2025-05-14", start = "08:00", end = "12:00", origin = "mad"))
        edit.save()
        // A successful save clears the draft.
        assertNull(edit.draft.value)
        val added = calendar.professionalSnapshot().single()
        assertEquals("Simulador" to "SIM", added.title to added.code)
        // The date and times in the draft are read as UTC: "2025-05-14" at "08:00" becomes
        // 2025-05-14T08:00:00Z.
        assertEquals(Instant.parse("2025-05-14T08:00:00Z"), added.startInstant)
        // The origin was typed as "mad" and is stored upper-cased.
        assertEquals("MAD", added.originIATA)

        // open() loads the stored activity back into a draft, with its times shown again as
        // "HH:mm" text.
        edit.open(added.id)
        assertEquals("08:00" to "12:00", edit.draft.value?.let { it.start to it.end })
        edit.update(requireNotNull(edit.draft.value).copy(start = "09:30", remarks = "Sesión 2"))
        edit.save()
        val edited = calendar.professionalSnapshot().single()
        assertEquals(added.id, edited.id)
        assertEquals(Instant.parse("2025-05-14T09:30:00Z"), edited.startInstant)
        assertEquals("Sesión 2", edited.remarks)
        // Creating the record gave revision 1, and the one edit moved it to 2.
        assertEquals(2L, database.syncRecordDao().calendarRecord(added.id)?.revision)

        edit.open(added.id)
        // delete() acts on the draft that open() has just loaded.
        edit.delete()
        assertTrue(calendar.professionalSnapshot().isEmpty())
        // The row stays in the sync table marked as a tombstone, but the snapshot no longer lists
        // it.
        assertTrue(requireNotNull(database.syncRecordDao().calendarRecord(added.id)).tombstone)
    }

    @Test
    fun anEndAtOrBeforeTheStartEndsOnTheNextDay() = runBlocking {
        edit.new()
        // The end time 01:05 is before the start time 22:15, so it moves to the next day:
        // 2025-05-15T01:05Z, and the last day included is 15 May.
        edit.update(requireNotNull(edit.draft.value).copy(title = "Vuelo", date = "2025-05-14", start = "22:15", end = "01:05"))
        edit.save()
        val event = calendar.professionalSnapshot().single()
        assertEquals(Instant.parse("2025-05-15T01:05:00Z"), event.endInstant)
        assertEquals(LocalDate.of(2025, 5, 15), event.endDateInclusive)
    }

    @Test
    fun aTimeThatDoesNotParseFailsTheSaveAndKeepsTheDraft() = runBlocking {
        edit.new()
        val draft = requireNotNull(edit.draft.value).copy(date = "2025-05-14", start = "8h", end = "12:00")
        edit.update(draft)
        // "8h" is not an HH:mm time, so save() throws. The test calls failed() itself to raise the
        // error flag, as a caller catching the failure would.
        assertTrue(runCatching { edit.save() }.isFailure)
        edit.failed()
        // The draft is kept exactly as typed, so the user can correct it.
        assertEquals(draft, edit.draft.value)
        assertTrue(edit.error.value)
        assertTrue(calendar.professionalSnapshot().isEmpty())
        // Typing again clears the error.
        edit.update(draft.copy(start = "08:00"))
        assertEquals(false, edit.error.value)
    }

    @Test
    fun anActivityEditedByHandIsNotReplacedByALaterRosterWithoutReview() = runBlocking {
        val owner = requireNotNull(account.accountUID())
        val imports = RosterImportRepository(database)
        val flight = RosterParsedItem(
            sourceRecordID = "roster-ib3456",
            kind = RosterParsedKind.FLIGHT,
            semantic = RosterActivitySemantic.FLIGHT,
            startUTC = Instant.parse("2025-05-14T06:30:00Z"),
            endUTC = Instant.parse("2025-05-14T08:45:00Z"),
            operationalDates = setOf(LocalDate.of(2025, 5, 14)),
            code = "IB3456",
            title = "Vuelo IB3456",
            detail = "",
            departureIATA = "MAD",
            arrivalIATA = "BCN",
        )
        fun roster(sentAt: String, item: RosterParsedItem) = RosterParseResult(
            RosterDocumentMetadata(Instant.parse(sentAt), LocalDate.of(2025, 5, 1), LocalDate.of(2025, 5, 31), false, emptySet(), null, null, null),
            listOf(item),
            emptyList(),
        )
        // Imports May's roster containing the flight and confirms it for the signed-in owner. The
        // second import below uses a different 64-character string and file name.
        imports.confirm(imports.prepare(roster("2025-04-20T10:00:00Z", flight), owner, "a".repeat(64), "may.pdf"), owner)
        // The edit controller opens the imported flight by its roster source record ID.
        edit.open("roster-ib3456")
        // Changing only the remarks is enough to mark the flight as edited by hand.
        edit.update(requireNotNull(edit.draft.value).copy(remarks = "Cambio de avión"))
        edit.save()

        // The later roster has the same flight under a new source ID, starting 30 minutes later.
        val later = flight.copy(sourceRecordID = "roster-ib3456-later", startUTC = Instant.parse("2025-05-14T07:00:00Z"))
        val ticket = imports.prepare(roster("2025-04-25T10:00:00Z", later), owner, "b".repeat(64), "may-2.pdf")
        // The plan holds a single action, and it is sent to REVIEW with the reason
        // "protected-current-data" instead of being applied.
        assertEquals(RosterMergeDecision.REVIEW to "protected-current-data", ticket.plan.actions.single().let { it.decision to it.reason })
    }
}
