/*
 * Covers CalendarMaintenanceController clearing a date range and the history it keeps. Setup
 * confirms one June roster with three flights and a leave spanning 5–10 June. clear(from, to)
 * removes the activities that touch the range and returns how many it removed. history lists the
 * import and each clear that changed something, and select() turns a history entry into the set of
 * live record IDs it still owns.
 */
package com.welvinix.app

import android.content.Context
import com.welvinix.core.data.calendar.CalendarRepository
import com.welvinix.core.data.calendar.RosterImportRepository
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.domain.roster.RosterActivitySemantic
import com.welvinix.core.domain.roster.RosterDocumentMetadata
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CalendarMaintenanceControllerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var database: MiPrograDatabase
    private lateinit var maintenance: CalendarMaintenanceController
    private lateinit var calendar: CalendarRepository

    /**
     * Each test starts from a fresh database, a signed-in pilot and this same imported roster.
     */
    @Before
    fun importRoster() = runBlocking {
        database = MiPrograDatabase.create(context)
        val account = signedInPilot(context, database)
        maintenance = CalendarMaintenanceController(database, account)
        calendar = CalendarRepository(database.syncRecordDao(), database.localOnlyDao())
        val owner = requireNotNull(account.accountUID())
        val imports = RosterImportRepository(database)
        // The roster covers 1–30 June, and its document was sent on 20 May.
        val parsed = RosterParseResult(
            RosterDocumentMetadata(Instant.parse("2025-05-20T10:00:00Z"), LocalDate.of(2025, 6, 1), LocalDate.of(2025, 6, 30), false, emptySet(), null, null, null),
            listOf(
                item("IB3456", RosterParsedKind.FLIGHT, RosterActivitySemantic.FLIGHT, "2025-06-03T06:30:00Z", "2025-06-03T08:45:00Z"),
                // Leave from Thursday 5 to Tuesday 10 June, across the week of 9 June.
                item("VAC", RosterParsedKind.ACTIVITY, RosterActivitySemantic.OFF, "2025-06-05T00:00:00Z", "2025-06-10T23:59:00Z"),
                item("IB3458", RosterParsedKind.FLIGHT, RosterActivitySemantic.FLIGHT, "2025-06-11T06:30:00Z", "2025-06-11T08:45:00Z"),
                item("IB3460", RosterParsedKind.FLIGHT, RosterActivitySemantic.FLIGHT, "2025-06-20T06:30:00Z", "2025-06-20T08:45:00Z"),
            ),
            emptyList(),
        )
        imports.confirm(imports.prepare(parsed, owner, "a".repeat(64), "june.pdf"), owner)
        // The block's last value would otherwise become the return type of this @Before method,
        // and JUnit 4 needs such methods to return void, so the block ends with Unit.
        Unit
    }

    @After
    fun close() = database.close()

    @Test
    fun aClearedWeekIsDeletedAndListedInTheHistory() = runBlocking {
        // The week of Monday 9 June: the leave that runs into it goes too.
        assertEquals(2, maintenance.clear(LocalDate.of(2025, 6, 9), LocalDate.of(2025, 6, 15)))
        // Clearing 9–15 June removes IB3458 on 11 June and the leave that ends on 10 June. IB3456
        // on 3 June and IB3460 on 20 June stay.
        assertEquals(listOf("IB3456", "IB3460"), calendar.professionalSnapshot().map { it.code })

        val history = maintenance.history.first()
        val cleared = history.single { it.kind == "calendar-clear" }
        // The title is the two dates joined by an en dash.
        assertEquals("2025-06-09 – 2025-06-15", cleared.title)
        assertTrue(cleared.summaryJson.contains("\"changed\":2"))
        // One import plus one clear gives two entries.
        assertEquals(2, history.size)
    }

    @Test
    fun selectingAnImportListsItsLiveActivitiesAndAClearedPeriodSelectsNothing() = runBlocking {
        maintenance.clear(LocalDate.of(2025, 6, 9), LocalDate.of(2025, 6, 15))
        val history = maintenance.history.first()
        // Selecting the import gives exactly the IDs still live, so the two cleared activities are
        // left out.
        maintenance.select(history.single { it.kind == "roster-import" })
        assertEquals(
            calendar.professionalSnapshot().map { it.id }.toSet(),
            maintenance.selectedRecordIDs.value,
        )
        maintenance.select(history.single { it.kind == "calendar-clear" })
        // A clear entry owns no live records, so selecting it empties the selection.
        assertTrue(maintenance.selectedRecordIDs.value.isEmpty())
    }

    @Test
    fun clearingAnEmptyPeriodChangesNothingAndLeavesNoHistory() = runBlocking {
        // Nothing falls in July, so the count is 0 and no clear entry is added to the history.
        assertEquals(0, maintenance.clear(LocalDate.of(2025, 7, 1), LocalDate.of(2025, 7, 31)))
        assertEquals(listOf("roster-import"), maintenance.history.first().map { it.kind })
        assertEquals(4, calendar.professionalSnapshot().size)
    }

    /**
     * Builds one parsed roster item. Its operational dates run day by day in UTC from the start
     * date to the end date inclusive, so the leave from 5 to 10 June gets six dates. The source ID
     * combines code and start so each item is distinct, and only flights arrive in BCN.
     */
    private fun item(code: String, kind: RosterParsedKind, semantic: RosterActivitySemantic, start: String, end: String): RosterParsedItem {
        val startUTC = Instant.parse(start)
        val endUTC = Instant.parse(end)
        val last = endUTC.atZone(ZoneOffset.UTC).toLocalDate()
        return RosterParsedItem(
            sourceRecordID = "roster-$code-$start",
            kind = kind,
            semantic = semantic,
            startUTC = startUTC,
            endUTC = endUTC,
            operationalDates = generateSequence(startUTC.atZone(ZoneOffset.UTC).toLocalDate()) { it.plusDays(1) }
                .takeWhile { it <= last }.toSet(),
            code = code,
            title = code,
            detail = "",
            departureIATA = "MAD",
            arrivalIATA = if (kind == RosterParsedKind.FLIGHT) "BCN" else "MAD",
        )
    }
}
