/*
 * Runs the flight-document send action against a temporary directory exposed through a test
 * documents provider. Two picked files, typed as a journey log and a loadsheet, go to the action
 * together with a recipient list and a tree URI for the provider's root. The test expects each
 * file to be copied into the directory under its own name. It also expects a chooser that wraps
 * one multi-file send intent. That intent must carry both URIs, the recipients, a subject built
 * from the flight label, and a body naming each file by its type.
 */
package com.welvinix.app

import android.Manifest
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import androidx.compose.runtime.mutableStateOf
import com.welvinix.core.data.preferences.DevicePreferences
import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.feature.upload.FlightDocumentFile
import com.welvinix.feature.upload.FlightDocumentType
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlightDocumentPackageTest {
    @Test
    fun aPackageOfTwoTypedFilesIsCopiedToTheFolderAndSentAsOneMail() = runBlocking {
        // The activity is only created, not set up; it supplies the strings and records the
        // chooser it starts.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val folder = Files.createTempDirectory("flight-folder").toFile()
        // Registers FolderProvider under FOLDER with MANAGE_DOCUMENTS for reads and writes. root
        // is assigned right after create and before any provider call, because every method except
        // onCreate and queryRoots reads it.
        Robolectric.buildContentProvider(FolderProvider::class.java).create(
            ProviderInfo().apply {
                authority = FOLDER
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            },
        ).get().root = folder
        val journey = pickedFile(RuntimeEnvironment.getApplication(), "journey.pdf", "%PDF-1.4 journey log".toByteArray())
        val loadsheet = pickedFile(RuntimeEnvironment.getApplication(), "loadsheet.jpg", "loadsheet photo".toByteArray())
        val files = mutableStateOf(
            listOf(
                FlightDocumentFile(journey.toString(), "journey.pdf", FlightDocumentType.JOURNEY_LOG),
                FlightDocumentFile(loadsheet.toString(), "loadsheet.jpg", FlightDocumentType.LOADSHEET),
            ),
        )
        // The tree URI is built on document ID root, the only parent that isChildDocument accepts.
        val preferences = DevicePreferences(
            flightDocumentRecipients = listOf("ops@example.com"),
            flightDocumentFolderUri = DocumentsContract.buildTreeDocumentUri(FOLDER, "root").toString(),
        )

        // coroutineScope returns only after every coroutine the action launches on this scope has
        // finished, so the assertions see the copies and the chooser.
        coroutineScope {
            FlightDocumentSendAction(this, mutableStateOf(emptyList<CalendarEvent>()), mutableStateOf(null), mutableStateOf("IB3166 MAD-LHR"), preferences, activity, files)()
        }

        assertEquals("%PDF-1.4 journey log", File(folder, "journey.pdf").readText())
        assertEquals("loadsheet photo", File(folder, "loadsheet.jpg").readText())
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = requireNotNull(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.action)
        // The streams keep the order of the files list.
        assertEquals(listOf(journey, loadsheet), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals(listOf("ops@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)?.toList())
        assertEquals(activity.getString(R.string.flight_docs_subject, "IB3166 MAD-LHR"), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = requireNotNull(mail.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(body, "${activity.getString(com.welvinix.feature.upload.R.string.flight_docs_journey)}: journey.pdf" in body)
        assertTrue(body, "${activity.getString(com.welvinix.feature.upload.R.string.flight_docs_loadsheet)}: loadsheet.jpg" in body)
        // There is one clip item per attached file.
        assertEquals(2, mail.clipData?.itemCount)
    }

    // The folder the user picked with the system's document picker: a plain directory.
    class FolderProvider : DocumentsProvider() {
        lateinit var root: File

        override fun onCreate() = true

        /**
         * Returns no rows, only the requested columns, or the root ID column when none are given.
         */
        override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(projection ?: arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))

        override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
            MatrixCursor(arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME)).apply {
                // The document ID doubles as its display name.
                addRow(arrayOf(documentId, documentId))
            }

        override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID)).apply {
                // Lists the file names in root as child IDs; a null listing gives an empty cursor.
                root.list()?.forEach { addRow(arrayOf(it)) }
            }

        override fun isChildDocument(parentDocumentId: String, documentId: String) = parentDocumentId == "root"

        /**
         * The display name becomes both the file name and the document ID, so openDocument later
         * finds the same file. An existing file is kept, and the MIME type is ignored.
         */
        override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
            File(root, displayName).createNewFile()
            return displayName
        }

        override fun deleteDocument(documentId: String) {
            File(root, documentId).delete()
        }

        /**
         * parseMode turns the mode string, such as w or rw, into open flags.
         */
        override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(root, documentId), ParcelFileDescriptor.parseMode(mode))
    }

    private companion object {
        /**
         * Used for both the provider's authority and the folder tree URI, so the two always match.
         */
        const val FOLDER = "com.welvinix.test.folder"
    }
}
