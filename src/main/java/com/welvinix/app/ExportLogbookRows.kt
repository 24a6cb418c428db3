/*
 * Writes logbook rows as CSV, then shows a long confirmation toast; writeLogbookCsv moves to the
 * IO dispatcher itself.
 */
package com.welvinix.app

import android.app.Application
import android.net.Uri
import android.widget.Toast

import com.welvinix.feature.logbook.R

internal suspend fun exportLogbookRows(
    application: Application,
    uri: Uri,
    headers: List<String>,
    rows: List<List<String>>
) {
    writeLogbookCsv(application, uri, headers, rows)
    // Skipped when the write throws, for example on a non-content URI.
    Toast.makeText(
        application,
        R.string.lb_export_done,
        Toast.LENGTH_LONG
    ).show()
}
