package com.welvinix.app

import android.app.Application
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the backup to the URI that the user picked in the document picker. */
internal suspend fun writePortableBackup(
    application: Application,
    uri: Uri,
    bytes: ByteArray
) = withContext(Dispatchers.IO) {
    require(uri.scheme == "content")
    // "wt" truncates the target, so a shorter backup leaves no stale trailing bytes.
    requireNotNull(application.contentResolver.openOutputStream(uri, "wt"))
        .use { it.write(bytes) }
}
