/*
 * Drives CrewToolsScreen through its text labels. The FTL wizard is tested with typed report
 * times, airports from the local catalogue, duty limits, the time-zone question and filling from a
 * roster flight. The TIME tool is tested for surviving recreation. Every lookup goes through
 * string resources and scrolls to its node before acting, because the form is taller than the
 * screen.
 */
package com.welvinix.feature.tools

import android.content.Context
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.welvinix.app.LocalAirportCatalog
import com.welvinix.app.MainActivityToolsDraftInitializer
import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.domain.calendar.CalendarEventKind
import com.welvinix.core.data.preferences.DevicePreferences
import com.welvinix.core.model.AirportIdentity
import com.welvinix.core.model.CrewToolsDraft
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Instant
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class CrewToolsScreenTest {
    @get:Rule
    val composeRule = createComposeRule()

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The airport catalogue is loaded once per test instance and passed to the screen for airport
     * and time-zone lookups.
     */
    private val airports: Map<String, AirportIdentity> = runBlocking { LocalAirportCatalog(context).loadIdentities() }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)
    /**
     * Scrolls first, so fields below the fold can be typed into or clicked.
     */
    private fun node(id: Int, vararg args: Any): SemanticsNodeInteraction = composeRule.onNodeWithText(text(id, *args)).performScrollTo()
    private fun type(label: Int, value: String) = node(label).performTextInput(value)
    private fun click(label: Int) = node(label).performClick()
    /**
     * A toggle is found as the toggleable node whose sibling carries the label text.
     */
    private fun toggle(label: Int) =
        composeRule.onNode(isToggleable() and hasAnySibling(hasText(text(label)))).performScrollTo().performClick()

    /**
     * FTL with an empty draft and no-op callbacks. Only the roster events vary between tests.
     */
    private fun showFtl(events: List<CalendarEvent> = emptyList()) = composeRule.setContent {
        CrewToolsScreen(CrewTool.FTL, CrewToolsDraft(), {}, {}, {}, false, {}, events, airports)
    }

    @Test
    fun switchingToLocalTimeShowsTheReportAtTheCatalogueAirport() {
        showFtl()
        click(R.string.ftl_step_next)
        type(R.string.ftl_report_time, "2025-07-01 06:00")
        type(R.string.ftl_reporting_airport, "mad")
        // The lower-case code "mad" still resolves to Madrid's time zone.
        composeRule.onNodeWithText("Europe/Madrid", substring = true).assertExists()
        click(R.string.ftl_step_back)
        click(R.string.ftl_airport_local_time)
        click(R.string.ftl_step_next)
        // In July Madrid is UTC+2, so the report typed as 06:00 reads 08:00 in airport local time.
        composeRule.onNodeWithText("2025-07-01 08:00").assertExists()
        composeRule.onNodeWithText("MAD").assertExists()
    }

    @Test
    fun basicDutyShowsItsLimit() {
        showFtl()
        click(R.string.ftl_step_next)
        type(R.string.ftl_report_time, "2025-07-01 06:00")
        type(R.string.ftl_reporting_airport, "MAD")
        type(R.string.ftl_reference_airport, "MAD")
        toggle(R.string.ftl_confirm_reference_airport)
        // The option labelled "D" is tapped by its text.
        composeRule.onNodeWithText("D").performScrollTo().performClick()
        click(R.string.ftl_step_next)
        click(R.string.ftl_add_sector)
        type(R.string.ftl_departure, "MAD")
        type(R.string.ftl_arrival, "LHR")
        type(R.string.ftl_sectors, "2")
        type(R.string.ftl_last_on_time, "2025-07-01 17:30")
        click(R.string.ftl_step_next)
        click(R.string.ftl_calculate)
        node(R.string.ftl_within_basic).assertExists()
        // Report 06:00 to last on-block 17:30 is an 11:30 duty against a 13:00 limit, leaving a
        // 01:30 margin.
        composeRule.onNodeWithText(text(R.string.ftl_values, "11:30", "13:00")).performScrollTo().assertExists()
        composeRule.onNodeWithText(text(R.string.ftl_margin, "01:30")).performScrollTo().assertExists()
    }

    @Test
    fun crossingMoreThanFourTimeZonesAsksForTheTimeDifference() {
        showFtl()
        // Three Next taps reach the step that asks about crossed time zones.
        repeat(3) { click(R.string.ftl_step_next) }
        val question = node(R.string.ftl_crossed_four_hours).fetchSemanticsNode().boundsInRoot
        // The "yes" answer right below the question; the at-home question above stays unanswered.
        val answers = composeRule.onAllNodesWithText(text(R.string.ftl_answer_yes))
        // Two "yes" answers are on screen. The one taken is the nearest whose top lies below the
        // question's top.
        val yes = answers.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.top > question.top }.minBy { it.value.boundsInRoot.top }.index
        answers[yes].performScrollTo().performClick()
        // Answering yes reveals the time-difference and elapsed-since-first-report fields.
        node(R.string.ftl_max_rotation_difference).assertExists()
        node(R.string.ftl_elapsed_first_report).assertExists()
    }

    @Test
    fun rosterFlightFillsTheReportAndRoute() {
        showFtl(
            listOf(
                CalendarEvent(
                    "f1", CalendarEventKind.FLIGHT, "IB3166", LocalDate.of(2025, 7, 1), code = "IB3166",
                    startInstant = Instant.parse("2025-07-01T07:00:00Z"), endInstant = Instant.parse("2025-07-01T17:30:00Z"),
                    originIATA = "MAD", destinationIATA = "LHR", reportInstant = Instant.parse("2025-07-01T06:00:00Z"),
                )
            )
        )
        click(R.string.ftl_use_roster)
        // Roster flights are offered as "date · code · origin–destination".
        composeRule.onNodeWithText("2025-07-01 · IB3166 · MAD–LHR").performClick()
        node(R.string.ftl_roster_source, "IB3166").assertExists()
        click(R.string.ftl_step_next)
        // The report instant 06:00Z fills the report time as 2025-07-01 06:00, and the end instant
        // fills the last on-block time on the next step.
        composeRule.onNodeWithText("2025-07-01 06:00").assertExists()
        click(R.string.ftl_step_next)
        composeRule.onNodeWithText("2025-07-01 17:30").performScrollTo().assertExists()
        composeRule.onNodeWithText("LHR").performScrollTo().assertExists()
    }

    @Test
    fun draftSurvivesRecreation() {
        // The tester saves the state through the saver, rebuilds the content and restores it, as
        // an activity recreation would.
        val restoration = StateRestorationTester(composeRule)
        restoration.setContent {
            // The same saver and initial draft as the activity (MainActivityOnCreateContent).
            val draft = rememberSaveable(stateSaver = crewToolsDraftSaver, init = MainActivityToolsDraftInitializer(DevicePreferences()))
            // The TIME tool, whose edits write back into the saveable draft.
            CrewToolsScreen(CrewTool.TIME, draft.value, { draft.value = it }, {}, {}, false, {})
        }
        type(R.string.start_time, "22:00")
        type(R.string.end_time, "06:00")
        // After restoration the elapsed 08:00 and the next-day note are still shown, so both typed
        // times survived.
        restoration.emulateSavedInstanceStateRestore()
        composeRule.onNodeWithText(text(R.string.elapsed_result, "08:00")).assertExists()
        node(R.string.next_day).assertExists()
    }
}
