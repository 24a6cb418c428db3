/*
 * Tests RosterImportRepository, reading the outcome back through CalendarRepository and the sync
 * record DAO. Each test builds a RosterParseResult in memory with the roster, flight and activity
 * helpers. It calls prepare to get a ticket holding a merge plan, resolve for items left under
 * review, and confirm to write. The cases are a plain import, a repeated file hash, a changed
 * activity in the same revision, the sending time deciding an overlap, an overnight flight past
 * the period end, and a second account.
 */
package com.welvinix.core.data.calendar

import android.content.Context
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.domain.calendar.CalendarEventKind
import com.welvinix.core.domain.roster.RosterActivitySemantic
import com.welvinix.core.domain.roster.RosterDocumentMetadata
import com.welvinix.core.domain.roster.RosterMergeDecision
import com.welvinix.core.domain.roster.RosterParseResult
import com.welvinix.core.domain.roster.RosterParsedItem
import com.welvinix.core.domain.roster.RosterParsedKind
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RosterImportRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test opens its own database here and
     * closes it in close.
     */
    private val database = MiPrograDatabase.create(context)
    private val imports = RosterImportRepository(database)
    private val calendar = CalendarRepository(database.syncRecordDao(), database.localOnlyDao())

    @After
    fun close() = database.close()

    @Test
    fun confirmedRosterIsStoredAndShownByTheCalendar() = runBlocking {
        val parsed = roster(
            SENT_MARCH,
            flight("IB3456", "2025-03-10T06:30:00Z", "2025-03-10T08:45:00Z"),
            activity("IMA", RosterActivitySemantic.STANDBY, "2025-03-12T05:00:00Z", "2025-03-12T17:00:00Z"),
        )
        // prepare takes the parsed roster, the owning account id, a 64-character hash and the file
        // path; only the file name later becomes the history title.
        val ticket = imports.prepare(parsed, OWNER, hash('a'), "/sdcard/Download/roster-march.pdf")
        assertTrue(ticket.canConfirm)
        // changed counts both stored items, the flight and the standby activity.
        assertEquals(RosterImportResult(changed = 2, alreadyImported = false), imports.confirm(ticket, OWNER))

        val events = calendar.observeProfessionalCalendar().first()
        assertEquals(listOf("IB3456", "IMA"), events.map { it.code })
        val flight = events.first()
        assertEquals(CalendarEventKind.FLIGHT, flight.kind)
        assertEquals(Instant.parse("2025-03-10T06:30:00Z"), flight.startInstant)
        assertEquals(Instant.parse("2025-03-10T08:45:00Z"), flight.endInstant)
        assertEquals("MAD" to "BCN", flight.originIATA to flight.destinationIATA)
        assertEquals(CalendarEventKind.STANDBY, events.last().kind)
        // One import leaves exactly one history entry; single throws otherwise.
        val history = database.syncRecordDao().observeCalendarHistory().first().single()
        assertEquals("roster-import" to "roster-march.pdf", history.kind to history.title)
    }

    @Test
    fun theSameFileImportedAgainIsReportedAsAlreadyImported() = runBlocking {
        val parsed = roster(SENT_MARCH, flight("IB3456", "2025-03-10T06:30:00Z", "2025-03-10T08:45:00Z"))
        // Same parse result and hash as the second prepare below.
        imports.confirm(imports.prepare(parsed, OWNER, hash('a'), "roster.pdf"), OWNER)

        val again = imports.prepare(parsed, OWNER, hash('a'), "roster.pdf")
        assertTrue(again.alreadyImported)
        assertEquals(RosterImportResult(changed = 0, alreadyImported = true), imports.confirm(again, OWNER))
        // Still a single professional event, since the repeat changed nothing.
        assertEquals(1, calendar.professionalSnapshot().size)
    }

    @Test
    fun aChangedActivityInARosterOfTheSameRevisionWaitsForReviewAndReplacesOnlyWhenChosen() = runBlocking {
        imports.confirm(
            imports.prepare(roster(SENT_MARCH, flight("IB3456", "2025-03-10T06:30:00Z", "2025-03-10T08:45:00Z")), OWNER, hash('a'), "a.pdf"),
            OWNER,
        )
        // Same code and sending time, moved an hour later, under a different file hash.
        val moved = flight("IB3456", "2025-03-10T07:30:00Z", "2025-03-10T09:45:00Z")
        val ticket = imports.prepare(roster(SENT_MARCH, moved), OWNER, hash('b'), "b.pdf")
        val action = ticket.plan.actions.single()
        assertEquals(RosterMergeDecision.REVIEW, action.decision)
        // With the same sentAt but different content, the plan cannot choose, so canConfirm stays
        // false until resolve.
        assertEquals("same-revision-different-content", action.reason)
        assertFalse(ticket.canConfirm)

        // Keys are source record ids and true picks the incoming version; the id comes from code
        // plus start, so the moved flight's id differs from the stored one's.
        val resolved = imports.resolve(ticket, mapOf(moved.sourceRecordID to true))
        assertTrue(resolved.canConfirm)
        assertEquals(1, imports.confirm(resolved, OWNER).changed)
        val events = calendar.professionalSnapshot()
        assertEquals(listOf(Instant.parse("2025-03-10T07:30:00Z")), events.map { it.startInstant })
        // The replaced activity stays as a tombstone, so sync can delete it elsewhere.
        assertEquals(1, database.syncRecordDao().calendarRecords().count { it.tombstone })
    }

    @Test
    fun theSendingTimeOfTheRosterDecidesWhetherAnOverlapReplacesOrKeeps() = runBlocking {
        imports.confirm(
            imports.prepare(roster(SENT_MARCH, flight("IB3456", "2025-03-10T06:30:00Z", "2025-03-10T08:45:00Z")), OWNER, hash('a'), "a.pdf"),
            OWNER,
        )
        // Sent one day (86,400 s) before the stored roster and overlapping its flight under
        // another code.
        val older = imports.prepare(
            roster(SENT_MARCH.minusSeconds(86_400), flight("IB3458", "2025-03-10T07:00:00Z", "2025-03-10T09:00:00Z")),
            OWNER, hash('b'), "older.pdf",
        )
        // The older roster keeps the current flight; nothing is confirmed, so nothing changes.
        assertEquals(RosterMergeDecision.KEEP_CURRENT to "older-source", older.plan.actions.single().let { it.decision to it.reason })

        val newer = imports.prepare(
            roster(SENT_MARCH.plusSeconds(86_400), flight("IB3460", "2025-03-10T07:00:00Z", "2025-03-10T09:00:00Z")),
            OWNER, hash('c'), "newer.pdf",
        )
        // Sent a day after the stored roster, so it replaces the overlapped IB3456, leaving only
        // IB3460.
        assertEquals(RosterMergeDecision.APPLY_INCOMING, newer.plan.actions.single().decision)
        assertEquals(1, imports.confirm(newer, OWNER).changed)
        assertEquals(listOf("IB3460"), calendar.professionalSnapshot().map { it.code })
    }

    @Test
    fun anOvernightFlightOnTheLastDayOfTheRosterIsImported() = runBlocking {
        // Ends the day after the roster period's last day.
        val overnight = flight("IB6251", "2025-03-31T22:40:00Z", "2025-04-01T06:10:00Z", to = "BOG")
        val ticket = imports.prepare(roster(SENT_MARCH, overnight), OWNER, hash('a'), "roster.pdf")
        assertTrue(ticket.canConfirm)
        assertEquals(1, imports.confirm(ticket, OWNER).changed)
        val event = calendar.professionalSnapshot().single()
        // Dates come from UTC: the start is the period's last day and the end falls one day past
        // it.
        assertEquals(LocalDate.of(2025, 3, 31) to LocalDate.of(2025, 4, 1), event.startDate to event.endDateInclusive)
    }

    @Test
    fun anotherAccountCannotImportIntoACalendarAlreadyBoundToAnAccount() = runBlocking {
        val parsed = roster(SENT_MARCH, flight("IB3456", "2025-03-10T06:30:00Z", "2025-03-10T08:45:00Z"))
        imports.confirm(imports.prepare(parsed, OWNER, hash('a'), "roster.pdf"), OWNER)
        // runCatching keeps the exception; the calendar was bound to OWNER by the confirm above.
        val refused = runCatching { imports.prepare(parsed, "another-account", hash('a'), "roster.pdf") }
        assertTrue(refused.exceptionOrNull() is IllegalArgumentException)
    }

    /**
     * Every roster covers the same one-month period with fixed crew metadata; only sentAt and the
     * items vary.
     */
    private fun roster(sentAt: Instant?, vararg items: RosterParsedItem) = RosterParseResult(
        metadata = RosterDocumentMetadata(
            sentAt = sentAt,
            periodStart = LocalDate.of(2025, 3, 1),
            periodEndInclusive = LocalDate.of(2025, 3, 31),
            hasModifications = false,
            modificationDates = emptySet(),
            crewName = "Ana Pérez",
            category = "CP",
            baseIATA = null,
        ),
        items = items.toList(),
        diagnostics = emptyList(),
    )

    private fun flight(code: String, start: String, end: String, from: String = "MAD", to: String = "BCN") =
        item(code, RosterParsedKind.FLIGHT, RosterActivitySemantic.FLIGHT, start, end, from, to)

    private fun activity(code: String, semantic: RosterActivitySemantic, start: String, end: String) =
        item(code, RosterParsedKind.ACTIVITY, semantic, start, end, "MAD", "MAD")

    private fun item(
        code: String,
        kind: RosterParsedKind,
        semantic: RosterActivitySemantic,
        start: String,
        end: String,
        from: String,
        to: String,
    ): RosterParsedItem {
        val startUTC = Instant.parse(start)
        val endUTC = Instant.parse(end)
        // Operational dates are every UTC day from start to end inclusive, so an overnight flight
        // gets two dates and a same-day flight one.
        val first = startUTC.atZone(ZoneOffset.UTC).toLocalDate()
        val last = endUTC.atZone(ZoneOffset.UTC).toLocalDate()
        return RosterParsedItem(
            sourceRecordID = "roster-$code-$start",
            kind = kind,
            semantic = semantic,
            startUTC = startUTC,
            endUTC = endUTC,
            operationalDates = generateSequence(first) { it.plusDays(1) }.takeWhile { it <= last }.toSet(),
            code = code,
            title = code,
            detail = "",
            departureIATA = from,
            arrivalIATA = to,
        )
    }

    /**
     * 64 copies of one character; equal characters mean the same file and different ones a
     * different file.
     */
    private fun hash(digit: Char) = digit.toString().repeat(64)

    private companion object {
        const val OWNER = "crew-member-uid"
        // Sent before the period it covers begins.
        val SENT_MARCH: Instant = Instant.parse("2025-02-20T12:00:00Z")
    }
}
