// Stand-in for Android's PDF engine under Robolectric (test class path). android-all's PdfDocument has no
// native side there: a new document reports itself closed. This shadow gives each page Robolectric's recording
// canvas (the LEGACY graphics mode, Robolectric's default) and, on writeTo, replays what was drawn on each
// finished page (filled rectangles, lines, then text in Helvetica) into a real PDF made with Apache PDFBox.
// Tests that write PDFs name it in @Config(shadows = [ShadowPdfDocument::class]).
package com.welvinix.stubs.robolectric

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val finished = mutableListOf<Pair<PdfDocument.PageInfo, Canvas>>()
    private var current: PdfDocument.Page? = null
    private var closed = false

    @Implementation
    fun __constructor__() = Unit

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        val page = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(Canvas(), pageInfo)
        current = page
        return page
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        check(!closed) { "document is closed!" }
        require(page === current) { "invalid page" }
        finished += page.info to page.canvas
        current = null
    }

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = finished.map { it.first }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        PDDocument().use { document ->
            val regular = PDType1Font(Standard14Fonts.FontName.HELVETICA)
            val bold = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
            finished.forEach { (info, canvas) ->
                val height = info.pageHeight.toFloat()
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), height))
                document.addPage(page)
                val drawn = Shadow.extract<ShadowLegacyCanvas>(canvas)
                PDPageContentStream(document, page).use { stream ->
                    // PDF space has its origin at the bottom left, the canvas at the top left.
                    for (index in 0 until drawn.rectPaintHistoryCount) {
                        val rect = drawn.getDrawnRect(index)
                        stream.color(rect.paint)
                        stream.addRect(rect.left, height - rect.bottom, rect.right - rect.left, rect.bottom - rect.top)
                        stream.fill()
                    }
                    for (index in 0 until drawn.linePaintHistoryCount) {
                        val line = drawn.getDrawnLine(index)
                        stream.color(line.paint)
                        stream.setLineWidth(line.paint.strokeWidth.coerceAtLeast(0.1f))
                        stream.moveTo(line.startX, height - line.startY)
                        stream.lineTo(line.stopX, height - line.stopY)
                        stream.stroke()
                    }
                    for (index in 0 until drawn.textHistoryCount) {
                        val text = drawn.getDrawnTextEvent(index)
                        val font = if (text.paint.isFakeBoldText) bold else regular
                        stream.beginText()
                        stream.setFont(font, text.paint.textSize)
                        stream.color(text.paint)
                        stream.newLineAtOffset(text.x, height - text.y)
                        // Characters Helvetica can't encode print as '?'.
                        stream.showText(text.text.map { if (runCatching { font.encode(it.toString()) }.isSuccess) it else '?' }.joinToString(""))
                        stream.endText()
                    }
                }
            }
            document.save(out)
        }
    }

    @Implementation
    fun close() {
        closed = true
        current = null
    }

    @Implementation
    protected fun finalize() = Unit

    private fun PDPageContentStream.color(paint: Paint) {
        val color = paint.color
        setNonStrokingColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f)
        setStrokingColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f)
    }
}
