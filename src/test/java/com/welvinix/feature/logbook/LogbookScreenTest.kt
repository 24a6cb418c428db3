/*
 * Checks the logbook list and editor against a real database, with a signed-in pilot account from
 * signedInPilot. The setup starts the controller's observer, creates a captain's entry IB3166
 * MAD–LHR and saves it. The test waits for the rows, taps the flight, and waits until the editor
 * opens with the flight number in an editable field. Teardown cancels the observer before closing
 * the database.
 */
package com.welvinix.feature.logbook

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.welvinix.app.LogbookController
import com.welvinix.app.signedInPilot
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.model.PilotProfessionalRank
import com.welvinix.core.model.UserRole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// A phone-sized screen: the flight table takes the height left under the summary, search, exports and map.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LogbookScreenTest {
    @get:Rule
    val composeRule = createComposeRule()

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var database: MiPrograDatabase
    private lateinit var logbook: LogbookController
    /**
     * Holds the observer and the open launches, so teardown can cancel them together.
     */
    private val work = CoroutineScope(Dispatchers.Default + Job())

    @Before
    fun addFlight() = runBlocking {
        database = MiPrograDatabase.create(context)
        val account = signedInPilot(context, database)
        logbook = LogbookController(database, account)
        work.launch { logbook.observe() }
        // A new pilot entry for a captain named "Ana Pérez" gets its number and route fields set
        // before the save.
        logbook.new(UserRole.PILOT, PilotProfessionalRank.CAPTAIN, "Ana Pérez")
        logbook.field(LogbookField.NUMBER, "IB3166")
        logbook.field(LogbookField.FROM, "MAD")
        logbook.field(LogbookField.TO, "LHR")
        logbook.save(UserRole.PILOT)
    }

    @After
    fun close() {
        // The observer is cancelled and joined before close(), so it cannot read a closed
        // database.
        runBlocking { work.coroutineContext.job.cancelAndJoin() }
        database.close()
    }

    @Test
    fun theLogbookListsASavedFlightAndOpensIt() {
        composeRule.setContent {
            val state by logbook.state.collectAsState()
            // Only open, field edits, simulator, block copy, signature and cancel reach the
            // controller. The other callbacks do nothing.
            LogbookScreen(
                state = state,
                onOpen = { id -> work.launch { logbook.open(id, UserRole.PILOT) } },
                onNew = {},
                onField = logbook::field,
                onSimulator = logbook::simulator,
                onCopyBlock = logbook::copyBlock,
                onSignature = logbook::signature,
                onCaptureMcdu = {},
                onSave = {},
                onCancel = logbook::cancel,
                onExport = {},
                onExportPdf = {},
            )
        }
        composeRule.waitUntil(10_000) { logbook.state.value.rows.isNotEmpty() }
        composeRule.onNodeWithText(context.getString(R.string.lb_title)).assertExists()
        // Tapping the row launches open for that id, and the editor state appears asynchronously.
        composeRule.onNodeWithText("IB3166").assertExists().performClick()

        // The MCDU capture button shows that the editor, and not the list, is now on screen.
        composeRule.waitUntil(10_000) { logbook.state.value.editor != null }
        composeRule.onNodeWithText(context.getString(R.string.lb_capture_mcdu)).assertExists()
        // The flight number field holds it (its earlier values are offered as suggestions under it).
        composeRule.onNode(hasSetTextAction() and hasText("IB3166")).assertExists()
    }
}
