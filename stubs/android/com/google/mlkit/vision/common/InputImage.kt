// Stand-in for ML Kit's InputImage (com.google.mlkit:text-recognition is not on the classpath).
// It only carries the bitmap to the text-recognition stand-in, which reads it with Tesseract.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(
    val bitmapInternal: Bitmap,
    val rotationDegrees: Int,
) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            require(rotationDegrees in setOf(0, 90, 180, 270))
            return InputImage(bitmap, rotationDegrees)
        }
    }
}
