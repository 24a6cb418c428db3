/*
 * An IOException that carries a PdfReadProblem and uses the problem's enum name as its message.
 */
package com.welvinix.platform.pdf

import java.io.IOException

class PdfReadException(
    val problem: PdfReadProblem,
) : IOException(problem.name)
