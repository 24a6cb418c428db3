// Stand-in for ML Kit's on-device text recognition (com.google.mlkit:text-recognition is not on the
// classpath, and its model cannot run off a device). It hands the OCR on to Tesseract through tess4j,
// with the language data of Debian's tesseract-ocr-eng (TESSDATA_PREFIX, else
// /usr/share/tesseract-ocr/<version>/tessdata). Where that data is missing, getClient throws, as ML Kit
// does when its model is unavailable.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.awt.image.BufferedImage
import java.io.File
import net.sourceforge.tess4j.Tesseract

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer {
        val dataPath = tessdata(options.language)
            ?: throw IllegalStateException("No Tesseract data for ${options.language}")
        return TesseractTextRecognizer(dataPath, options.language)
    }

    private fun tessdata(language: String): File? {
        val candidates = listOfNotNull(System.getenv("TESSDATA_PREFIX")?.let(::File)) +
            (File("/usr/share/tesseract-ocr").listFiles()?.map { File(it, "tessdata") }?.sortedDescending().orEmpty())
        return candidates.firstOrNull { File(it, "$language.traineddata").isFile }
    }
}

private class TesseractTextRecognizer(dataPath: File, language: String) : TextRecognizer {
    private val tesseract = Tesseract().apply {
        setDatapath(dataPath.path)
        setLanguage(language)
    }

    override fun process(image: InputImage): Task<Text> = Task.of {
        Text(tesseract.doOCR(image.bitmapInternal.toBufferedImage(image.rotationDegrees)).trimEnd())
    }

    override fun close() = Unit

    // Copies the pixels into an AWT image, turned upright by the image's rotation.
    private fun Bitmap.toBufferedImage(rotationDegrees: Int): BufferedImage {
        val pixels = IntArray(width * height)
        getPixels(pixels, 0, width, 0, 0, width, height)
        val upright = rotationDegrees % 180 == 0
        val out = BufferedImage(if (upright) width else height, if (upright) height else width, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until height) for (x in 0 until width) {
            val (tx, ty) = when (rotationDegrees) {
                90 -> height - 1 - y to x
                180 -> width - 1 - x to height - 1 - y
                270 -> y to width - 1 - x
                else -> x to y
            }
            out.setRGB(tx, ty, pixels[y * width + x])
        }
        return out
    }
}
