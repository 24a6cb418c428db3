/*
 * Runs RosterUploadController on picked files, with a fresh database and a pilot account signed in
 * against the stub servers. A real generated PDF ends with UploadProblem.FAILED and nothing to
 * confirm. Bytes that are not a PDF end with INVALID. State is read right after select returns,
 * without waiting.
 */
package com.welvinix.app

import android.content.Context
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.model.UserRole
import com.welvinix.feature.upload.UploadProblem
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RosterUploadControllerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var database: MiPrograDatabase
    private lateinit var upload: RosterUploadController

    @Before
    fun signIn() = runBlocking {
        database = MiPrograDatabase.create(context)
        // signedInPilot starts the stub servers and creates the account the controller uploads
        // for.
        val account = signedInPilot(context, database)
        upload = RosterUploadController(context, database, account)
    }

    @After
    fun close() = database.close()

    // The roster parser's literals are hidden in the code and stay so: a roster PDF is read, and the
    // parser then stops, so the upload ends with the app's own "could not read" problem.
    @Test
    fun aChosenRosterPdfIsReadAndEndsWithTheAppsOwnResult() = runBlocking {
        upload.select(
            pickedPdf(
                context,
                "roster.pdf",
                "Name ANA PEREZ Category CP",
                "Schedule",
                "10/03/2025 10/03/2025 MAD BCN FLIGHT IB3456",
                "06:30 08:45",
            ),
            UserRole.PILOT,
        )
        val state = upload.state.value
        // All four fields are checked, so the failure leaves no busy flag, confirm option or
        // partial rows behind.
        assertEquals(UploadProblem.FAILED, state.problem)
        assertFalse(state.busy)
        assertFalse(state.canConfirm)
        assertTrue(state.rows.isEmpty())
    }

    @Test
    fun aFileThatIsNotAPdfIsRejectedAsInvalid() = runBlocking {
        // Same name and extension as the readable case; only the bytes differ, so the rejection
        // rests on the content.
        upload.select(pickedFile(context, "roster.pdf", "Name ANA PEREZ".toByteArray()), UserRole.PILOT)
        assertEquals(UploadProblem.INVALID, upload.state.value.problem)
    }
}
