// Stand-in for ML Kit's Latin-script recognizer options (com.google.mlkit:text-recognition is not on
// the classpath). The Tesseract stand-in reads them as its English model.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor(val language: String) {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions("eng")
    }
}
