/*
 * Drives the flight document package screen under Robolectric, wired to its real remover, type
 * updater and flight setters over Compose state. The test changes a file's type, picks a flight
 * and removes a file, checking the backing state after each click. It then checks that send
 * reaches its callback while a file remains and is disabled once none is left. The steps depend on
 * order: each one acts on the state the previous one left.
 */
package com.welvinix.feature.upload

import android.content.Context
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.welvinix.app.FlightDocumentRemover
import com.welvinix.app.FlightDocumentTypeUpdater
import com.welvinix.app.ManualFlightChangeHandler
import com.welvinix.app.SelectedFlightDocumentFlightSetter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FlightDocumentsScreenTest {
    @get:Rule
    val composeRule = createComposeRule()

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Labels are read from the app's string resources, so the test follows the shown text instead
     * of fixed strings.
     */
    private fun text(id: Int) = context.getString(id)
    // The package is a lazy list: items off screen are composed only once scrolled to.
    private fun scrollTo(matcher: SemanticsMatcher) = composeRule.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)

    @Test
    fun thePackageShowsItsFilesTakesTheirTypesAndItsFlight() {
        // The files, selection and manual text are held in Compose state, so writes made by the
        // updaters recompose the content just as on the screen.
        val files = mutableStateOf(
            listOf(
                FlightDocumentFile("content://com.welvinix.test/journey.pdf", "journey.pdf"),
                FlightDocumentFile("content://com.welvinix.test/loadsheet.jpg", "loadsheet.jpg"),
            ),
        )
        val selected = mutableStateOf<String?>(null)
        val manual = mutableStateOf("")
        // Counts how many times the send callback fires.
        var sent = 0
        // Wired as the shell wires it.
        composeRule.setContent {
            // The package state is rebuilt from the three states on each recomposition, so every
            // change made by a click shows up.
            val state = FlightDocumentPackageState(
                files.value,
                listOf(FlightDocumentChoice("flight-1", "2025-06-03 · IB3456 · MAD–LHR")),
                selected.value,
                manual.value,
            )
            LazyColumn(
                content = FlightDocumentsScreenContent(
                    state, {}, {}, FlightDocumentRemover(files), FlightDocumentTypeUpdater(files),
                    SelectedFlightDocumentFlightSetter(selected), ManualFlightChangeHandler(manual, selected), { sent += 1 },
                ),
            )
        }
        composeRule.onNodeWithText("journey.pdf").assertExists()
        composeRule.onNodeWithText("loadsheet.jpg").assertExists()

        // The first file's type button opens the menu of types.
        composeRule.onAllNodes(hasText(text(R.string.flight_docs_other)))[0].performClick()
        // Both files start as OTHER, and the first type button was opened. Choosing the journey
        // type therefore changes only the first file, and the second keeps OTHER.
        composeRule.onNodeWithText(text(R.string.flight_docs_journey)).performClick()
        assertEquals(listOf(FlightDocumentType.JOURNEY_LOG, FlightDocumentType.OTHER), files.value.map { it.type })

        // The flight choice sits below the files and has to be scrolled into composition before it
        // can be matched.
        scrollTo(hasText("2025-06-03 · IB3456 · MAD–LHR"))
        composeRule.onNodeWithText("2025-06-03 · IB3456 · MAD–LHR").performClick()
        assertEquals("flight-1", selected.value)

        scrollTo(hasText("loadsheet.jpg"))
        // Each file has its own remove button, so the match is narrowed to the one beside
        // loadsheet.jpg.
        composeRule.onNode(hasText(text(R.string.flight_docs_remove)) and hasAnySibling(hasText("loadsheet.jpg"))).performClick()
        assertEquals(listOf("journey.pdf"), files.value.map { it.name })
        scrollTo(hasText(text(R.string.flight_docs_send)))
        // With one file left, send is enabled and one click reaches the callback once.
        composeRule.onNodeWithText(text(R.string.flight_docs_send)).assertIsEnabled().performClick()
        assertEquals(1, sent)

        scrollTo(hasText("journey.pdf"))
        // Only journey.pdf's remove button is left, so a plain text match finds it alone.
        composeRule.onNodeWithText(text(R.string.flight_docs_remove)).performClick()
        scrollTo(hasText(text(R.string.flight_docs_send)))
        // With no files left in the package, send is disabled.
        composeRule.onNodeWithText(text(R.string.flight_docs_send)).assertIsNotEnabled()
    }
}
