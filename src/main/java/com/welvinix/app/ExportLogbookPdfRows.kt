/*
 * Writes logbook rows as a PDF on the IO dispatcher, then shows a long confirmation toast.
 */
package com.welvinix.app

import android.app.Application
import android.net.Uri
import android.widget.Toast

import com.welvinix.feature.logbook.LogbookField
import com.welvinix.feature.logbook.LogbookRow
import com.welvinix.feature.logbook.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportLogbookPdfRows(
    application: Application,
    uri: Uri,
    labels: Map<LogbookField, String>,
    rows: List<LogbookRow>
) {
    withContext(Dispatchers.IO) {
        writeLogbookPdf(application, uri, rows, labels)
    }
    // Runs after withContext returns, back on the caller's dispatcher; if the write throws, no
    // toast appears.
    Toast.makeText(
        application,
        R.string.lb_export_pdf_done,
        Toast.LENGTH_LONG
    ).show()
}
