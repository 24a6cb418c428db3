/*
 * Exports a month of calendar events to the device calendar through DeviceCalendarExportScreen,
 * using a stub calendar provider. Setup registers the provider, grants calendar permissions and
 * inserts one calendar. The test presses the export button twice and reads the rows back for that
 * calendar. The second export must update the same 40 rows, which it finds through the marker at
 * the end of each description, instead of adding new ones.
 */
package com.welvinix.app

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.domain.calendar.CalendarEventKind
import com.welvinix.stubs.android.StubCalendarProvider
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceCalendarExportScreenTest {
    @get:Rule
    val composeRule = createComposeRule()

    private val context: Context = RuntimeEnvironment.getApplication()
    private val month = YearMonth.now()
    private var calendarID = 0L

    // Two flights a day, so the month's list is far longer than the screen.
    private val events = (1..20).flatMap { day ->
        val date = month.atDay(day)
        // Days 1–20 at 06:00 and 15:00 UTC give 40 events. The day and hour are joined without a
        // separator, so day 1 at hour 6 is code "IB16".
        listOf(6, 15).map { hour ->
            val start = date.atTime(hour, 0).toInstant(ZoneOffset.UTC)
            CalendarEvent(
                id = "roster-$day-$hour",
                kind = CalendarEventKind.FLIGHT,
                title = "Vuelo IB$day$hour",
                startDate = date,
                code = "IB$day$hour",
                startInstant = start,
                endInstant = start.plusSeconds(7200),
                originIATA = "MAD",
                destinationIATA = "BCN",
            )
        }
    }

    @Before
    fun deviceCalendar() {
        // The provider is registered under CalendarContract's authority and the permissions are
        // granted before the insert below, which needs both.
        Robolectric.setupContentProvider(StubCalendarProvider::class.java, CalendarContract.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val uri = context.contentResolver.insert(
            CalendarContract.Calendars.CONTENT_URI,
            ContentValues().apply {
                put("calendar_displayName", "Trabajo")
                put("account_name", "ana@example.com")
                put("visible", 1)
                // 700 is CalendarContract's owner access level, so the calendar can be written to.
                put("calendar_access_level", 700)
            },
        )
        // The new calendar's ID is the last path segment of the URI that insert returns.
        calendarID = requireNotNull(uri).lastPathSegment!!.toLong()
    }

    private fun export() {
        // The button's label contains the full month name in the default locale; the test scrolls
        // to it, then confirms in the "Export" dialog.
        val button = hasText("Export ${month.format(DateTimeFormatter.ofPattern("MMMM"))}")
        composeRule.onNode(hasScrollToNodeAction()).performScrollToNode(button)
        composeRule.onNode(button).performClick()
        composeRule.onNodeWithText("Export").performClick()
    }

    /**
     * Reads title, description and start time for this calendar only, sorted by dtstart, so the
     * earliest event comes first.
     */
    private fun exportedRows(): List<Triple<String, String, Long>> =
        context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf("title", "description", "dtstart"),
            "calendar_id=?",
            arrayOf(calendarID.toString()),
            "dtstart",
        )!!.use { cursor ->
            buildList { while (cursor.moveToNext()) add(Triple(cursor.getString(0), cursor.getString(1), cursor.getLong(2))) }
        }

    @Test
    fun aLongMonthIsExportedOnceAndUpdatedOnTheNextExport() {
        val shown = mutableStateOf(events)
        composeRule.setContent { DeviceCalendarExportScreen(shown.value, onClose = {}) }
        // Waits until the screen has loaded and shows its "Export month" text.
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("Export month").fetchSemanticsNodes().isNotEmpty() }

        export()
        // The export runs asynchronously, so the test waits until every event has a row.
        composeRule.waitUntil(10_000) { exportedRows().size == events.size }
        val rows = exportedRows()
        assertEquals(events.size, rows.size)
        val first = rows.first()
        // The earliest row is day 1 at 06:00, so its title is "Vuelo IB16".
        assertEquals("Vuelo IB16", first.first)
        assertTrue(first.second.contains("MAD–BCN"))
        // The description ends with a marker holding the event's ID, which is what a later export
        // looks it up by.
        assertTrue(first.second.endsWith("[Mi Progra:roster-1-6]"))
        assertEquals(Instant.parse("${month.atDay(1)}T06:00:00Z").toEpochMilli(), first.third)

        // A second export finds each event by its marker and updates it instead of adding another.
        shown.value = events.map { it.copy(title = "${it.title} (cambio)") }
        export()
        // Waits until every row carries the new title; the unchanged count then shows that the
        // rows were updated and none were added.
        composeRule.waitUntil(10_000) { exportedRows().all { it.first.endsWith("(cambio)") } }
        assertEquals(events.size, exportedRows().size)
    }
}
