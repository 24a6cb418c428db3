/*
 * Reads the chosen file off the main thread and hands its bytes to the controller. The resulting
 * recovery preview is stored in preview.
 */
package com.welvinix.app

import android.content.ContentResolver
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.welvinix.core.data.sync.PreparedAccountRecovery

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun previewChosenFile(
    controller: RecoveryController,
    resolver: ContentResolver,
    uri: Uri,
    preview: MutableState<PreparedAccountRecovery?>,
) {
    // Only the read runs on the IO dispatcher. The previewFile call below runs on the caller's
    // context.
    val bytes = withContext(Dispatchers.IO) {
        readLimitedBytes(resolver, uri)
    }
    try {
        // If previewFile throws, preview keeps its old value, but the bytes are still zeroed.
        preview.value = controller.previewFile(bytes)
    } finally {
        // Wipe the raw file contents from memory.
        bytes.fill(0)
    }
}
