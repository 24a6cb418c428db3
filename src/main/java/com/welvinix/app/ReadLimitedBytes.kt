/*
 * Copies a content URI into memory in 16 KiB chunks and fails once the total passes a fixed cap.
 */
package com.welvinix.app

import android.content.ContentResolver
import android.net.Uri

import java.io.ByteArrayOutputStream

internal fun readLimitedBytes(
    resolver: ContentResolver,
    uri: Uri,
): ByteArray {
    // A null stream makes requireNotNull throw IllegalArgumentException instead of returning empty
    // bytes.
    val stream = requireNotNull(resolver.openInputStream(uri))
    return stream.use { input ->
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(16 * 1024)
        while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            // Refuse files larger than 20 MiB.
            require(buffer.size() + read <= 20 * 1024 * 1024)
            buffer.write(chunk, 0, read)
        }
        buffer.toByteArray()
    }
}
