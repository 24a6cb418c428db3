package com.welvinix.app

import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.model.UserRole
import com.welvinix.feature.upload.UploadProblem
import com.welvinix.stubs.server.StubServers
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RosterUploadControllerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var database: MiPrograDatabase
    private lateinit var upload: RosterUploadController

    @Before
    fun signIn() = runBlocking {
        StubServers.start()
        database = MiPrograDatabase.create(context)
        val account = RecoveryController(context, database)
        account.createAccount("crew.${UUID.randomUUID()}@example.com", "roster-2025", "Ana Pérez", "pilot")
        upload = RosterUploadController(context, database, account)
    }

    @After
    fun close() = database.close()

    // The roster parser's literals are hidden in the code and stay so: a roster PDF is read, and the
    // parser then stops, so the upload ends with the app's own "could not read" problem.
    @Test
    fun aChosenRosterPdfIsReadAndEndsWithTheAppsOwnResult() = runBlocking {
        upload.select(
            pdf(
                "roster.pdf",
                "Name ANA PEREZ Category CP",
                "Schedule",
                "10/03/2025 10/03/2025 MAD BCN FLIGHT IB3456",
                "06:30 08:45",
            ),
            UserRole.PILOT,
        )
        val state = upload.state.value
        assertEquals(UploadProblem.FAILED, state.problem)
        assertFalse(state.busy)
        assertFalse(state.canConfirm)
        assertTrue(state.rows.isEmpty())
    }

    @Test
    fun aFileThatIsNotAPdfIsRejectedAsInvalid() = runBlocking {
        upload.select(file("roster.pdf", "Name ANA PEREZ".toByteArray()), UserRole.PILOT)
        assertEquals(UploadProblem.INVALID, upload.state.value.problem)
    }

    private fun file(name: String, bytes: ByteArray): Uri {
        val uri = Uri.parse("content://com.welvinix.test/$name")
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        return uri
    }

    // A digital PDF with one line of text per argument.
    private fun pdf(name: String, vararg lines: String): Uri {
        PDFBoxResourceLoader.init(context)
        val bytes = PDDocument().use { document ->
            val page = PDPage()
            document.addPage(page)
            PDPageContentStream(document, page).use { stream ->
                stream.beginText()
                stream.setFont(PDType1Font.HELVETICA, 11f)
                stream.setLeading(16f)
                stream.newLineAtOffset(50f, 740f)
                lines.forEach { stream.showText(it); stream.newLine() }
                stream.endText()
            }
            ByteArrayOutputStream().also { document.save(it) }.toByteArray()
        }
        return file(name, bytes)
    }
}
