/*
 * Suspends while the held MainState exports a portable backup to the given Uri.
 */
package com.welvinix.app

import android.net.Uri

internal class ExportPortableBackupReference(
    private val receiver: MainState,
) {
    suspend operator fun invoke(uri: Uri) = receiver.exportPortableBackup(uri)
}
