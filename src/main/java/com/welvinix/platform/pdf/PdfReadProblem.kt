/*
 * Lists the reasons a PDF read can fail, each carried by a PdfReadException.
 */
package com.welvinix.platform.pdf

enum class PdfReadProblem {
    INVALID,
    TOO_LARGE,
    NEEDS_OCR,
    PASSWORD,
}
