/*
 * Shows a month picker that counts the events overlapping the chosen month and, on request, sends
 * a one-page A4 PDF calendar of that month to the Android print framework. The composable saves
 * the month as a string, parses it back for display and month arithmetic, and passes it with the
 * full event list to printCalendar. That function builds a PrintDocumentAdapter: onLayout reports
 * a single page, and onWrite draws that page with drawCalendarPage into a PrintedPdfDocument and
 * streams it to the destination. drawCalendarPage lays out a Monday-first grid of six weeks, and
 * ellipsize trims event labels to fit a cell.
 */
package com.welvinix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.print.pdf.PrintedPdfDocument

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.feature.calendar.R as CalendarR

import java.io.FileOutputStream
import java.time.DayOfWeek
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

@Composable
fun CalendarPrintScreen(events: List<CalendarEvent>, onClose: () -> Unit) {
    val context = LocalContext.current
    // The month is kept as its "yyyy-MM" text so rememberSaveable can restore it after recreation,
    // and YearMonth.parse turns it back into a YearMonth.
    var monthState by rememberSaveable { mutableStateOf(YearMonth.now().toString()) }
    val month = remember(monthState) { YearMonth.parse(monthState) }
    // An event counts when its range overlaps the month: it ends on or after the 1st and starts on
    // or before the last day. An event that spans the whole month also counts.
    val visibleEvents = events.count { !it.endDateInclusive.isBefore(month.atDay(1)) && !it.startDate.isAfter(month.atEndOfMonth()) }
    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        TextButton(onClick = onClose) { Text(stringResource(R.string.close)) }
        Text(stringResource(R.string.settings_print_calendar), style = MaterialTheme.typography.headlineMedium)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { monthState = month.minusMonths(1).toString() }) { Text(stringResource(CalendarR.string.calendar_previous_month)) }
            Text(month.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.getDefault())), style = MaterialTheme.typography.titleLarge)
            OutlinedButton(onClick = { monthState = month.plusMonths(1).toString() }) { Text(stringResource(CalendarR.string.calendar_next_month)) }
        }
        Text(stringResource(R.string.settings_print_calendar_detail, visibleEvents))
        // The full list is passed rather than the visible count, because each grid cell filters
        // events for its own day.
        Button(onClick = { printCalendar(context, month, events) }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.settings_print_calendar_action)) }
    }
}

private fun printCalendar(context: Context, month: YearMonth, events: List<CalendarEvent>) {
    val manager = context.getSystemService(PrintManager::class.java)
    // These attributes are only the initial request; the print dialog may change them, which is
    // why onLayout stores the new ones.
    val attributes = PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .setResolution(PrintAttributes.Resolution("pdf", "PDF", 300, 300))
        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
        .build()
    val adapter = object : PrintDocumentAdapter() {
        private var printAttributes = attributes
        override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal, callback: LayoutResultCallback, extras: Bundle?) {
            // Stored so that onWrite sizes the PDF with the attributes that were finally chosen,
            // not the initial request.
            printAttributes = newAttributes
            // The page count is always one. Passing true reports the layout as changed, so the
            // framework asks for a fresh write.
            if (cancellationSignal.isCanceled) callback.onLayoutCancelled() else callback.onLayoutFinished(PrintDocumentInfo.Builder("Mi-Progra-$month.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true)
        }
        override fun onWrite(pages: Array<PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal, callback: WriteResultCallback) {
            if (cancellationSignal.isCanceled) { callback.onWriteCancelled(); return }
            try {
                val document = PrintedPdfDocument(context, printAttributes)
                try {
                    val page = document.startPage(0)
                    drawCalendarPage(page.canvas, page.info.pageWidth.toFloat(), page.info.pageHeight.toFloat(), month, events)
                    document.finishPage(page)
                    // The whole single-page document is written whatever page ranges were
                    // requested, which matches reporting ALL_PAGES below.
                    FileOutputStream(destination.fileDescriptor).use { output -> document.writeTo(output) }
                } finally {
                    // Closing in finally releases the document even when drawing or writing
                    // throws; the outer catch then reports the failure.
                    document.close()
                }
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (error: Exception) {
                callback.onWriteFailed(error.localizedMessage ?: "PDF error")
            }
        }
    }
    manager!!.print("Mi Progra $month", adapter, attributes)
}

private fun drawCalendarPage(canvas: Canvas, width: Float, height: Float, month: YearMonth, events: List<CalendarEvent>) {
    val margin = 36f
    val header = 115f
    // Seven columns share the width between the side margins; on an A4 page of 595 points, (595 -
    // 72) / 7 ≈ 74.7.
    val cellWidth = (width - margin * 2) / 7f
    // Six rows share the height below the header and above the bottom margin.
    val cellHeight = (height - header - margin) / 6f
    val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(25, 38, 57) }
    val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(190, 199, 212); style = Paint.Style.STROKE }
    ink.textSize = 24f
    canvas.drawText("Mi Progra · ${month.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.getDefault()))}", margin, 62f, ink)
    ink.textSize = 12f
    for (day in 0 until 7) canvas.drawText(DayOfWeek.MONDAY.plus(day.toLong()).getDisplayName(TextStyle.SHORT, Locale.getDefault()), margin + day * cellWidth + 5f, header - 10f, ink)
    // The grid starts on the Monday of the week containing the first day of the month.
    val firstDate = month.atDay(1).minusDays((month.atDay(1).dayOfWeek.value - 1).toLong())
    // Six weeks give 42 cells, enough for any month. A month whose 1st is a Sunday is offset by 6
    // days, and 6 + 31 = 37 cells.
    for (week in 0 until 6) for (day in 0 until 7) {
        val date = firstDate.plusDays((week * 7 + day).toLong())
        val left = margin + day * cellWidth
        val top = header + week * cellHeight
        canvas.drawRect(RectF(left, top, left + cellWidth, top + cellHeight), line)
        // Days from the neighbouring months are drawn only as empty boxes.
        if (date.month == month.month) {
            // Colour and size are reset in every cell because the shared paint is left at 9f by
            // the event labels drawn below.
            ink.color = Color.rgb(25, 38, 57); ink.textSize = 12f
            canvas.drawText(date.dayOfMonth.toString(), left + 5f, top + 15f, ink)
            // Both ends are inclusive, so a one-day event with equal start and end dates appears
            // on that day.
            val dayEvents = events.filter { !date.isBefore(it.startDate) && !date.isAfter(it.endDateInclusive) }
            ink.textSize = 9f
            // A non-blank code is preferred over the title. Up to four labels sit 12 points apart,
            // with baselines from 29 to 65 below the cell top.
            dayEvents.take(4).forEachIndexed { index, event -> canvas.drawText(ellipsize(event.code?.takeIf(String::isNotBlank) ?: event.title, ink, cellWidth - 10f), left + 5f, top + 29f + index * 12f, ink) }
            // The overflow count sits on the next 12-point line after the fourth label, at 65 + 12
            // = 77.
            if (dayEvents.size > 4) canvas.drawText("+${dayEvents.size - 4}", left + 5f, top + 77f, ink)
        }
    }
}

private fun ellipsize(value: String, paint: Paint, width: Float): String {
    if (paint.measureText(value) <= width) return value
    var current = value
    // Characters are dropped one at a time until the text plus the ellipsis fits. If nothing fits,
    // only the ellipsis is returned.
    while (current.isNotEmpty() && paint.measureText("$current…") > width) current = current.dropLast(1)
    return "$current…"
}
