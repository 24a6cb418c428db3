/*
 * Renders CalendarContent with a flight that has gone through the real import path. The flight is
 * prepared and confirmed through RosterImportRepository, then read back from CalendarRepository's
 * observed calendar. A pilot sees the flight with its route and an edit action that passes the
 * event ID back. A family member can scroll to the same flight but sees neither the edit nor the
 * add action.
 */
package com.welvinix.app

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import com.welvinix.core.data.calendar.CalendarRepository
import com.welvinix.core.data.calendar.RosterImportRepository
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.domain.roster.RosterActivitySemantic
import com.welvinix.core.domain.roster.RosterDocumentMetadata
import com.welvinix.core.domain.roster.RosterParseResult
import com.welvinix.core.domain.roster.RosterParsedItem
import com.welvinix.core.domain.roster.RosterParsedKind
import com.welvinix.core.model.UserRole
import com.welvinix.feature.calendar.R as CalendarR
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CalendarScreenTest {
    @get:Rule
    val composeRule = createComposeRule()

    private val context: Context = RuntimeEnvironment.getApplication()
    private val database = MiPrograDatabase.create(context)

    @After
    fun close() = database.close()

    // A flight today, imported from a roster and read back through the calendar repository.
    private fun importedFlightToday(): List<CalendarEvent> = runBlocking {
        val today = LocalDate.now()
        // Today at 09:00 UTC; the flight lasts two hours.
        val start = today.atTime(9, 0).toInstant(ZoneOffset.UTC)
        val parsed = RosterParseResult(
            RosterDocumentMetadata(Instant.now(), today.withDayOfMonth(1), today.withDayOfMonth(today.lengthOfMonth()), false, emptySet(), null, null, null),
            listOf(
                RosterParsedItem(
                    sourceRecordID = "roster-ib3456",
                    kind = RosterParsedKind.FLIGHT,
                    semantic = RosterActivitySemantic.FLIGHT,
                    startUTC = start,
                    endUTC = start.plusSeconds(2 * 3600),
                    operationalDates = setOf(today),
                    code = "IB3456",
                    title = "Vuelo IB3456",
                    detail = "",
                    departureIATA = "MAD",
                    arrivalIATA = "BCN",
                ),
            ),
            emptyList(),
        )
        val imports = RosterImportRepository(database)
        // The same owner UID is used for prepare and confirm.
        imports.confirm(imports.prepare(parsed, "crew-member-uid", "a".repeat(64), "roster.pdf"), "crew-member-uid")
        // Takes only the first value the flow emits, which already contains the confirmed import.
        CalendarRepository(database.syncRecordDao(), database.localOnlyDao()).observeProfessionalCalendar().first()
    }

    @Test
    fun theCalendarShowsAnImportedFlightAndOpensItForEditing() {
        val events = importedFlightToday()
        val opened = mutableListOf<String>()
        // CalendarContent returns a composable that is called with (); the edit callback records
        // the IDs it receives.
        composeRule.setContent { CalendarContent(events, UserRole.PILOT, { opened += it }, {})() }

        assertTrue(composeRule.onAllNodesWithText("IB3456").fetchSemanticsNodes().isNotEmpty())
        val edit = hasText(context.getString(CalendarR.string.calendar_edit_activity))
        // The edit action is not on screen at first, so the test scrolls the scrollable node to it
        // before asserting and clicking.
        composeRule.onNode(hasScrollToNodeAction()).performScrollToNode(edit)
        composeRule.onNodeWithText("Vuelo IB3456").assertExists()
        // The route is shown as origin and destination joined by an en dash.
        composeRule.onNodeWithText("MAD–BCN").assertExists()
        composeRule.onNode(edit).performClick()
        // Clicking edit reports the flight's roster source ID, exactly once.
        assertEquals(listOf("roster-ib3456"), opened)
    }

    @Test
    fun aFamilyMemberSeesTheCalendarWithoutEditingOrAdding() {
        val events = importedFlightToday()
        composeRule.setContent { CalendarContent(events, UserRole.FAMILY, {}, {})() }

        // Scrolling to the flight makes sure the detail area is composed, so the missing edit
        // action is really absent and not just off screen.
        composeRule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Vuelo IB3456"))
        composeRule.onNodeWithText(context.getString(CalendarR.string.calendar_edit_activity)).assertDoesNotExist()
        composeRule.onNodeWithText(context.getString(CalendarR.string.calendar_add_activity)).assertDoesNotExist()
    }
}
