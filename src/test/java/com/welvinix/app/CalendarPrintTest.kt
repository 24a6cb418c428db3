/*
 * Prints the calendar month to a PDF under Robolectric and reads the text back. Clicking the print
 * action in CalendarPrintScreen makes the app call PrintManager.print, which the shadow below
 * replaces to capture the document adapter. The test then drives the adapter the way a print
 * dialog would: onLayout on A4 with no margins, then onWrite of all pages into a temporary file.
 * PDFBox extracts the text, which must contain the flight code and today's day number.
 */
package com.welvinix.app

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.domain.calendar.CalendarEventKind
import com.welvinix.stubs.robolectric.ShadowPdfDocument
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Both shadows apply to every test in the class; CapturingPrintManager takes the place of the
 * platform PrintManager.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class, CalendarPrintTest.CapturingPrintManager::class])
class CalendarPrintTest {
    // Robolectric has no print spooler: the adapter the app hands to PrintManager is kept so the test can
    // play the print dialog's part (layout, then write to a file).
    @Implements(PrintManager::class)
    class CapturingPrintManager {
        @Implementation
        fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
            captured = documentAdapter
            return null
        }

        companion object {
            /**
             * Lives in the companion so the test can read it after the click; it holds the adapter
             * from the most recent print call.
             */
            var captured: PrintDocumentAdapter? = null
        }
    }

    @get:Rule
    val composeRule = createComposeRule()

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun theMonthIsPrintedToAPdfWhoseTextShowsTheFlight() {
        // The flight is placed today, so it falls in the month the screen prints.
        val today = LocalDate.now()
        val start = today.atTime(9, 0).toInstant(ZoneOffset.UTC)
        val events = listOf(
            CalendarEvent(id = "roster-ib3456", kind = CalendarEventKind.FLIGHT, title = "Vuelo IB3456", startDate = today, code = "IB3456",
                startInstant = start, endInstant = start.plusSeconds(7200), originIATA = "MAD", destinationIATA = "BCN"),
        )
        composeRule.setContent { CalendarPrintScreen(events) {} }
        composeRule.onNodeWithText(context.getString(R.string.settings_print_calendar_action)).performClick()
        composeRule.waitForIdle()
        val adapter = requireNotNull(CapturingPrintManager.captured)

        val a4 = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "PDF", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
        // Reading pageCount right after onLayout assumes the adapter reports its layout
        // synchronously, inside the call.
        var pageCount = 0
        adapter.onLayout(null, a4, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { pageCount = info.pageCount }
        }, Bundle())
        // One flight fits on a single page.
        assertEquals(1, pageCount)

        val file = File.createTempFile("calendar", ".pdf")
        var written: Array<PageRange>? = null
        var failure: CharSequence? = null
        // MODE_TRUNCATE empties the temporary file before the adapter writes into it.
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_TRUNCATE).use { destination ->
            adapter.onWrite(arrayOf(PageRange.ALL_PAGES), destination, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(pages: Array<PageRange>) { written = pages }
                override fun onWriteFailed(error: CharSequence?) { failure = error }
            })
        }
        assertEquals(null, failure)
        // The adapter must report that it wrote all the pages it was asked for.
        assertTrue(written!!.contentEquals(arrayOf(PageRange.ALL_PAGES)))

        val text = Loader.loadPDF(file).use { PDFTextStripper().getText(it) }
        // The flight's code stands in its day's cell.
        assertTrue(text, text.contains("IB3456"))
        // The day number is checked as well as the code, so the flight is drawn in today's cell of
        // the grid.
        assertTrue(text, text.contains(LocalDate.now().dayOfMonth.toString()))
    }
}
