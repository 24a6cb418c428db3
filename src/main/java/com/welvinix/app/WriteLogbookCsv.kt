package com.welvinix.app

import android.app.Application
import android.net.Uri

import com.welvinix.core.domain.logbook.LogbookCsv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ghi file CSV ra URI do SAF cấp, chạy trên IO. */
internal suspend fun writeLogbookCsv(
    application: Application,
    uri: Uri,
    headers: List<String>,
    rows: List<List<String>>
) = withContext(Dispatchers.IO) {
    // Chỉ chấp nhận content:// URI.
    require(uri.scheme == "content")
    // "wt" = ghi mới, cắt bỏ toàn bộ dữ liệu cũ của URI đích.
    requireNotNull(application.contentResolver.openOutputStream(uri, "wt"))
        .bufferedWriter(Charsets.UTF_8)
        .use { out ->
            LogbookCsv.write(out, headers, rows.asSequence())
        }
}
