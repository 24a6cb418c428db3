/*
 * Checks the documents screen against a real database and DocumentsController. The setup starts
 * the controller's observer in a background scope, then reviews and saves a passport expiring in
 * 20 days. The test waits for the controller state to fill, checks the title and the expires-soon
 * line, then deletes through the confirmation dialog and waits for the empty state. Teardown
 * cancels the observer before closing the database.
 */
package com.welvinix.feature.documents

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.welvinix.app.DocumentsController
import com.welvinix.core.data.local.MiPrograDatabase
import java.time.LocalDate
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

@RunWith(RobolectricTestRunner::class)
class DocumentsScreenTest {
    @get:Rule
    val composeRule = createComposeRule()

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var database: MiPrograDatabase
    private lateinit var documents: DocumentsController
    /**
     * Runs the observer and the deletes off the test thread. Its Job lets teardown cancel them all
     * together.
     */
    private val work = CoroutineScope(Dispatchers.Default + Job())
    /**
     * Twenty days ahead, which the test expects the screen to show with the expires-soon text.
     */
    private val expiry = LocalDate.now().plusDays(20)

    @Before
    fun saveDocument() = runBlocking {
        database = MiPrograDatabase.create(context)
        documents = DocumentsController(context, database)
        // The observer is started before the save so that the saved document reaches
        // documents.state.
        work.launch { documents.observe() }
        documents.review(DocumentReviewDraft(PersonalDocumentKind.PASSPORT, "Pasaporte", "", "2021-05-02", expiry.toString()))
        documents.saveReview()
    }

    @After
    fun close() {
        // The observer is cancelled and joined first, so it cannot query the database after
        // close().
        runBlocking { work.coroutineContext.job.cancelAndJoin() }
        database.close()
    }

    @Test
    fun theDocumentsScreenShowsASavedDocumentAndDeletesItOnConfirmation() {
        composeRule.setContent {
            val state by documents.state.collectAsState()
            // The delete callback launches in the work scope, and the test waits on the state
            // rather than on the launch.
            DocumentsScreen(state, {}, documents::review, {}, documents::cancelReview) { id -> work.launch { documents.delete(id) } }
        }
        composeRule.waitUntil(10_000) { documents.state.value.items.isNotEmpty() }
        composeRule.onNodeWithText("Pasaporte").performScrollTo().assertExists()
        composeRule.onNodeWithText(context.getString(R.string.docs_expires_soon, expiry.toString())).assertExists()

        // The first delete button only opens the confirmation, which names the document.
        composeRule.onNodeWithText(context.getString(R.string.docs_delete)).performScrollTo().performClick()
        composeRule.onNodeWithText(context.getString(R.string.docs_delete_confirm, "Pasaporte")).assertExists()
        // The confirm button has the same text as the row's delete button, so it is told apart by
        // its dialog ancestor and its click action.
        composeRule.onNode(hasText(context.getString(R.string.docs_delete)) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        composeRule.waitUntil(10_000) { documents.state.value.items.isEmpty() }
        composeRule.onNodeWithText(context.getString(R.string.docs_empty)).performScrollTo().assertExists()
    }
}
