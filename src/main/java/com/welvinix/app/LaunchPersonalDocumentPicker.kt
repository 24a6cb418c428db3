/*
 * Opens the single-file picker for personal documents, limited to PDF and image MIME types.
 */
package com.welvinix.app

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class LaunchPersonalDocumentPicker(
    private val launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() {
        launcher.launch(arrayOf("application/pdf", "image/*"))
    }
}
