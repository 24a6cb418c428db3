package com.welvinix.app

import android.app.Application
import android.net.Uri

import com.welvinix.core.domain.logbook.LogbookCsv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the CSV file to the URI that the document picker granted, on the IO dispatcher. */
internal suspend fun writeLogbookCsv(
    application: Application,
    uri: Uri,
    headers: List<String>,
    rows: List<List<String>>
) = withContext(Dispatchers.IO) {
    // Only content:// URIs are accepted.
    require(uri.scheme == "content")
    // "wt" writes afresh, truncating whatever the target URI held before.
    requireNotNull(application.contentResolver.openOutputStream(uri, "wt"))
        .bufferedWriter(Charsets.UTF_8)
        .use { out ->
            LogbookCsv.write(out, headers, rows.asSequence())
        }
}
