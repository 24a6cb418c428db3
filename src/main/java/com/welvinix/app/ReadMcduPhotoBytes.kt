package com.welvinix.app

import android.app.Application
import android.net.Uri

import java.io.ByteArrayOutputStream

/** Reads the photo that the user picked, refusing one larger than 20 MB.
 *  `use` closes the stream even when it throws. */
internal suspend fun readMcduPhotoBytes(
    application: Application,
    uri: Uri
): ByteArray = requireNotNull(application.contentResolver.openInputStream(uri)).use { input ->
    val max = 20 * 1024 * 1024
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(16 * 1024)
    while (true) {
        val n = input.read(buffer)
        // A negative read means end of stream.
        if (n < 0) break
        // Checked before writing: exactly 20,971,520 bytes pass, one more throws
        // IllegalArgumentException.
        require(out.size() + n <= max) // stream > 20 MB
        out.write(buffer, 0, n)
    }
    out.toByteArray()
}
