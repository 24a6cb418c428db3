/*
 * Builds the inputs that the app tests feed to controllers. It creates picked files as content
 * uris answered by Robolectric's ContentResolver shadow, and one-page PDFs written with PdfBox. It
 * also signs in a pilot account on the stub servers and draws text into PNG images with AWT.
 * pickedPdf hands its bytes to pickedFile, so every picked document reaches the code under test
 * through the same content uri path.
 */
package com.welvinix.app

import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.stubs.server.StubServers
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf

/** A file the user picked: a content uri that reads [bytes]. */
internal fun pickedFile(context: Context, name: String, bytes: ByteArray): Uri {
    // No provider serves this authority; the shadow answers the uri because it is registered
    // below.
    val uri = Uri.parse("content://com.welvinix.test/$name")
    // The supplier makes a new stream each time the uri is opened, so the file can be read more
    // than once.
    shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
    return uri
}

/** A picked digital PDF with one line of text per argument. */
internal fun pickedPdf(context: Context, name: String, vararg lines: String): Uri {
    // PdfBox on Android needs its resources set up with a context before fonts are used.
    PDFBoxResourceLoader.init(context)
    val bytes = PDDocument().use { document ->
        val page = PDPage()
        document.addPage(page)
        PDPageContentStream(document, page).use { stream ->
            stream.beginText()
            stream.setFont(PDType1Font.HELVETICA, 11f)
            stream.setLeading(16f)
            // Text starts 50 points from the left and 740 up from the bottom. Each newLine moves
            // down by the 16-point leading, so the lines stay separate for text extraction.
            stream.newLineAtOffset(50f, 740f)
            lines.forEach { stream.showText(it); stream.newLine() }
            stream.endText()
        }
        // Saved inside use, before the document is closed.
        ByteArrayOutputStream().also { document.save(it) }.toByteArray()
    }
    return pickedFile(context, name, bytes)
}

/** A new pilot account, signed in on the backend replacement through the app's own RecoveryController. */
internal suspend fun signedInPilot(context: Context, database: MiPrograDatabase): RecoveryController {
    StubServers.start()
    return RecoveryController(context, database).apply {
        // A random address makes each call create a new account, so tests never collide on one.
        createAccount("crew.${UUID.randomUUID()}@example.com", "roster-2025", "Ana Pérez", "pilot")
    }
}

/** A photo of a page or screen: dark text on a light background. */
internal fun textPhoto(vararg lines: String): ByteArray {
    // The height gives 80 px plus 60 per line, so two lines make 640×200. Baselines fall at 70,
    // 130 and so on, 60 px apart for the 36-point font.
    val image = BufferedImage(640, 80 + 60 * lines.size, BufferedImage.TYPE_INT_RGB)
    val graphics = image.createGraphics()
    graphics.color = Color.WHITE
    graphics.fillRect(0, 0, image.width, image.height)
    graphics.color = Color.BLACK
    graphics.font = Font(Font.MONOSPACED, Font.BOLD, 36)
    graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
    lines.forEachIndexed { index, line -> graphics.drawString(line, 40, 70 + index * 60) }
    graphics.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
