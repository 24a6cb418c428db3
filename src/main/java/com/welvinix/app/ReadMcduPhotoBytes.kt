package com.welvinix.app

import android.app.Application
import android.net.Uri

import java.io.ByteArrayOutputStream

/** Đọc ảnh do user chọn, từ chối ảnh lớn hơn 20 MB.
 *  `use` đảm bảo stream đóng cả khi throw. */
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
