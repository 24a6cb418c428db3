/*
 * Renders logbook rows as a paged PDF table and writes it to a stream. write splits the rows into
 * pages with a fixed row count. Each page gets a title, a page counter, a dark header band with
 * column labels, shaded alternating rows and a footer, and then the page is finished. fit shortens
 * every label and cell to its column width. The PdfDocument is created and closed within one write
 * call, so calls share no state.
 */
package com.welvinix.app

import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import com.welvinix.feature.logbook.LogbookField
import com.welvinix.feature.logbook.LogbookRow
import java.io.OutputStream

object LogbookPdfExporter {
    /**
     * Page size and all coordinates are in PDF points. y grows downward, so HEADER_Y is both the
     * bottom of the header band and the top of the first row.
     */
    private const val WIDTH = 842
    private const val HEIGHT = 595
    private const val MARGIN = 28f
    private const val HEADER_Y = 64f
    private const val ROW_HEIGHT = 30f
    /**
     * Fields print in this order with these widths. The widths add up to 716, so the last column
     * ends at x 744, while the header band and row shading run to WIDTH - MARGIN, which is 814.
     */
    private val columns = listOf(
        LogbookField.DATE to 62f, LogbookField.NUMBER to 54f, LogbookField.FROM to 34f, LogbookField.TO to 34f,
        LogbookField.REGISTRATION to 58f, LogbookField.TYPE to 42f, LogbookField.OFF to 38f, LogbookField.ON to 38f,
        LogbookField.BLOCK to 42f, LogbookField.FLIGHT to 42f, LogbookField.NIGHT to 42f, LogbookField.ROLE to 40f,
        LogbookField.PIC to 80f, LogbookField.REMARKS to 110f,
    )

    fun write(rows: List<LogbookRow>, labels: Map<LogbookField, String>, output: OutputStream) {
        val doc = PdfDocument()
        try {
            // (595 - 64 - 34) / 30 = 16.57, which truncates to 16 rows. The 16th row therefore
            // ends at y 544, above the footer baseline at 581. coerceAtLeast keeps chunked from
            // receiving 0 if the constants change.
            val rowsPerPage = ((HEIGHT - HEADER_Y - 34f) / ROW_HEIGHT).toInt().coerceAtLeast(1)
            val pages = rows.chunked(rowsPerPage)
            pages.forEachIndexed { pageIndex, pageRows ->
                val page = doc.startPage(PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, pageIndex + 1).create())
                val canvas = page.canvas
                val title = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AndroidColor.BLACK; textSize = 20f; isFakeBoldText = true }
                val header = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AndroidColor.WHITE; textSize = 8f; isFakeBoldText = true }
                val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AndroidColor.BLACK; textSize = 8f }
                val line = Paint().apply { color = AndroidColor.rgb(210, 214, 222); strokeWidth = .7f }
                canvas.drawText("Mi Progra · Logbook", MARGIN, 30f, title)
                canvas.drawText("${pageIndex + 1}/${pages.size}", WIDTH - 62f, 30f, text)
                canvas.drawRect(MARGIN, 42f, WIDTH - MARGIN, HEADER_Y, Paint().apply { color = AndroidColor.rgb(13, 27, 48) })
                var x = MARGIN
                columns.forEach { (field, width) ->
                    canvas.drawText(fit(labels[field].orEmpty(), header, width - 6f), x + 3f, HEADER_Y - 7f, header); x += width
                }
                pageRows.forEachIndexed { rowIndex, row ->
                    val y = HEADER_Y + rowIndex * ROW_HEIGHT
                    // Row indexes restart at 0 on each page, so every page begins with a shaded
                    // row. The shading is drawn before the grid lines and text so it stays behind
                    // them.
                    if (rowIndex % 2 == 0) canvas.drawRect(MARGIN, y, WIDTH - MARGIN, y + ROW_HEIGHT, Paint().apply { color = AndroidColor.rgb(246, 247, 250) })
                    x = MARGIN
                    columns.forEach { (field, width) ->
                        canvas.drawLine(x, y, x, y + ROW_HEIGHT, line)
                        // A missing or blank value prints as a dash. Subtracting 6 from the width,
                        // with text starting at x + 3, leaves 3 points of padding on each side of
                        // the cell.
                        canvas.drawText(fit(row.fields[field].orEmpty().ifBlank { "—" }, text, width - 6f), x + 3f, y + 18f, text)
                        x += width
                    }
                    canvas.drawLine(MARGIN, y + ROW_HEIGHT, WIDTH - MARGIN, y + ROW_HEIGHT, line)
                }
                canvas.drawText("Printable export · verify before signing", MARGIN, HEIGHT - 14f, text)
                doc.finishPage(page)
            }
            // With no rows, chunked yields no pages, so this adds one page with only the title and
            // the written document is never empty.
            if (pages.isEmpty()) doc.startPage(PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, 1).create()).run { canvas.drawText("Mi Progra · Logbook", MARGIN, 40f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AndroidColor.BLACK; textSize = 20f }); doc.finishPage(this) }
            // The finally block closes the document even when writing to the stream throws. The
            // stream itself is left open for the caller.
            doc.writeTo(output)
        } finally { doc.close() }
    }

    // Flattens line breaks and truncates with an ellipsis until the text fits the column width.
    private fun fit(value: String, paint: Paint, width: Float): String {
        val clean = value.replace('\n', ' '); if (paint.measureText(clean) <= width) return clean
        var end = clean.length
        // Removes one character at a time from the end until the text plus the ellipsis fits. The
        // loop stops at one character, so a very narrow column still gets that character and the
        // ellipsis even if they overflow. Every step measures the text again.
        while (end > 1 && paint.measureText(clean.substring(0, end) + "…") > width) end--
        return clean.substring(0, end) + "…"
    }
}
