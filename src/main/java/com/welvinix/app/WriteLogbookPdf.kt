package com.welvinix.app

import android.app.Application
import android.net.Uri

import com.welvinix.feature.logbook.LogbookField
import com.welvinix.feature.logbook.LogbookRow

/** Writes the logbook PDF to the URI that the document picker granted. */
internal suspend fun writeLogbookPdf(
    application: Application,
    uri: Uri,
    rows: List<LogbookRow>,
    labels: Map<LogbookField, String>
) = requireNotNull(application.contentResolver.openOutputStream(uri, "wt")).use { out ->
    LogbookPdfExporter.write(rows, labels, out)
}
