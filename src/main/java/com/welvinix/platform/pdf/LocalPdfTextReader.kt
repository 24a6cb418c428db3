/*
 * Turns PDF or image bytes into text on the device and reports each failure as a PdfReadException
 * carrying a PdfReadProblem. read checks the size and the header, loads the document with PDFBox,
 * and pulls text one page at a time through a size-capped Writer. When a page has no text, it
 * renders that page and runs ML Kit OCR on it through recognize. A single recognizer is created
 * lazily, shared by the later pages and closed once at the end. readImage skips PDFBox and runs
 * OCR on one decoded bitmap.
 */
package com.welvinix.platform.pdf

import android.content.Context
import android.graphics.BitmapFactory
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.rendering.PDFRenderer
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.IOException
import java.io.Writer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Reads a crew PDF on-device: tries PDFBox text extraction (digital PDFs) and falls
 * back to rendering each page for ML Kit OCR (scans) — still local, no network.
 * Yields text and/or an honest [PdfReadProblem]; never silently empty.
 * Cancellation co-operates between pages.
 */
class LocalPdfTextReader(context: Context, private val maxPages: Int = 100) {
    /**
     * The application context is kept instead of the passed one, so the reader does not hold on to
     * a shorter-lived context; it is only used to initialise PDFBox.
     */
    private val application = context.applicationContext

    suspend fun read(bytes: ByteArray): ExtractedPdfText = withContext(Dispatchers.IO) {
        if (bytes.size > MAX_BYTES) throw PdfReadException(PdfReadProblem.TOO_LARGE)
        // Only input whose first five bytes are the ASCII "%PDF-" gets past here; anything shorter
        // than five bytes is rejected as INVALID before PDFBox sees it.
        if (bytes.size < 5 || !bytes.copyOfRange(0, 5).contentEquals("%PDF-".toByteArray())) {
            throw PdfReadException(PdfReadProblem.INVALID)
        }
        // PDFBox-Android needs its resource loader initialised before a document is loaded, so
        // this runs on every read.
        PDFBoxResourceLoader.init(application)
        try {
            PDDocument.load(bytes).use { document ->
                if (!document.currentAccessPermission.canExtractContent()) {
                    throw PdfReadException(PdfReadProblem.PASSWORD)
                }
                val total = document.numberOfPages
                // An empty document is also reported as TOO_LARGE, as is one over the limit; with
                // the default of 100, a 101-page file fails here.
                if (total !in 1..maxPages) throw PdfReadException(PdfReadProblem.TOO_LARGE)
                val out = StringBuilder()
                val renderer = PDFRenderer(document)
                // Stays null unless some page needs OCR, so purely digital PDFs never create an ML
                // Kit client.
                var recognizer: TextRecognizer? = null
                try {
                    for (page in 1..document.numberOfPages) {
                        coroutineContext.ensureActive()
                        val pageText = StringBuilder()
                        // A capped, cancellation-aware writer: the stripper only exposes a
                        // Writer (no early stop), so we throw out of writeText on overflow
                        // or cancellation — bounding memory and supporting cancel even
                        // inside a single pathological page.
                        val ctx = coroutineContext
                        val writer = object : Writer() {
                            override fun write(buffer: CharArray, offset: Int, count: Int) {
                                ctx.ensureActive()
                                // Counts the committed text, this page and the incoming chunk; for
                                // example 1,999,000 + 900 + 200 = 2,000,100, which exceeds the
                                // limit and stops the extraction.
                                if (out.length + pageText.length + count > MAX_TEXT_CHARS) {
                                    throw PdfReadException(PdfReadProblem.TOO_LARGE)
                                }
                                pageText.append(buffer, offset, count)
                            }
                            override fun flush() = Unit
                            override fun close() = Unit
                        }
                        // A fresh stripper is limited to one 1-based page, so a blank page can be
                        // detected and sent to OCR on its own; sortByPosition orders the text by
                        // where it sits on the page.
                        val stripper = PDFTextStripper().apply {
                            startPage = page; endPage = page; sortByPosition = true
                        }
                        stripper.writeText(document, writer)
                        if (pageText.isBlank()) {
                            // The renderer uses 0-based page indexes, while the loop is 1-based.
                            val bitmap = renderer.renderImageWithDPI(page - 1, OCR_DPI)
                            try {
                                val engine = recognizer ?: try {
                                    TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                                        .also { recognizer = it }
                                } catch (_: Exception) {
                                    throw PdfReadException(PdfReadProblem.NEEDS_OCR)
                                }
                                val text = try {
                                    recognize(engine, InputImage.fromBitmap(bitmap, 0))
                                } catch (e: java.util.concurrent.CancellationException) {
                                    throw e
                                } catch (_: Exception) {
                                    throw PdfReadException(PdfReadProblem.NEEDS_OCR)
                                }
                                pageText.append(text)
                            } finally {
                                // The bitmap is recycled whether OCR succeeds or throws.
                                bitmap.recycle()
                            }
                        }
                        // A page that is still blank after OCR fails the whole read instead of
                        // being skipped.
                        if (pageText.isBlank()) throw PdfReadException(PdfReadProblem.NEEDS_OCR)
                        out.append(pageText).append('\n')
                    }
                } finally {
                    recognizer?.close()
                }
                ExtractedPdfText(out.toString(), document.numberOfPages)
            }
        } catch (e: java.util.concurrent.CancellationException) {
            throw e
        } catch (e: PdfReadException) {
            throw e
        } catch (_: InvalidPasswordException) {
            throw PdfReadException(PdfReadProblem.PASSWORD)
        } catch (_: IOException) {
            throw PdfReadException(PdfReadProblem.INVALID)
        }
    }

    /** A photo of a crew schedule — same on-device ML Kit OCR as a scanned PDF page. */
    suspend fun readImage(bytes: ByteArray): ExtractedPdfText = withContext(Dispatchers.IO) {
        if (bytes.size > MAX_BYTES) throw PdfReadException(PdfReadProblem.TOO_LARGE)
        // No header check is done here; any bytes that BitmapFactory cannot decode give null and
        // are reported as INVALID.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw PdfReadException(PdfReadProblem.INVALID)
        val engine = try {
            TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        } catch (_: Exception) {
            // The bitmap is recycled here because the finally block below has not been entered
            // yet.
            bitmap.recycle()
            throw PdfReadException(PdfReadProblem.NEEDS_OCR)
        }
        try {
            val text = try {
                recognize(engine, InputImage.fromBitmap(bitmap, 0))
            } catch (e: java.util.concurrent.CancellationException) {
                throw e
            } catch (_: Exception) {
                throw PdfReadException(PdfReadProblem.NEEDS_OCR)
            }
            if (text.isBlank()) throw PdfReadException(PdfReadProblem.NEEDS_OCR)
            ExtractedPdfText(text, 1)
        } finally {
            // Each image gets its own recognizer, which is closed after every call.
            engine.close()
            bitmap.recycle()
        }
    }

    /** Bridges the ML Kit Task to a cancellation-aware coroutine. */
    private suspend fun recognize(engine: TextRecognizer, image: InputImage): String =
        suspendCancellableCoroutine { cont ->
            engine.process(image)
                .addOnSuccessListener { result -> if (cont.isActive) cont.resumeWith(Result.success(result.text)) }
                .addOnFailureListener { e -> if (cont.isActive) cont.resumeWith(Result.failure(e)) }
        }

    companion object {
        /**
         * 20 × 1024 × 1024 = 20,971,520 bytes; both read and readImage check against it.
         */
        const val MAX_BYTES = 20 * 1024 * 1024
        /** Total-output ceiling so a pathological PDF cannot exhaust memory (~2M chars). */
        private const val MAX_TEXT_CHARS = 2_000_000
        /**
         * At this resolution, an A4 page (8.27 × 11.69 in) renders to about 1489 × 2104 pixels.
         */
        private const val OCR_DPI = 180f
    }
}
