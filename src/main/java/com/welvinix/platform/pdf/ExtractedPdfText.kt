/*
 * Pairs a document's extracted text with its page count.
 */
package com.welvinix.platform.pdf

data class ExtractedPdfText(
    val text: String,
    val pageCount: Int,
)
