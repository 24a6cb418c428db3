/*
 * Creates an empty temporary JPEG in the app cache, turns it into a shareable content URI, and
 * starts the camera launcher on that URI.
 */
package com.welvinix.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File

internal class TakeFlightDocumentPhotoAction(
    private val activity: MainActivity,
    private val takeFlightDocumentPhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingCameraUri: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() {
        // mkdirs creates the folder on first use and changes nothing once it exists, which matters
        // because createTempFile needs the folder to be present.
        val directory = File(activity.cacheDir, "flight-documents").apply { mkdirs() }
        // createTempFile puts a unique part between the prefix and the suffix, so each capture
        // gets its own file.
        val file = File.createTempFile("flight-", ".jpg", directory)
        // Camera app writes into this file through the app's FileProvider authority
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
        // The launcher's result is only a Boolean, so the URI is stored first for the code that
        // picks up the photo afterwards.
        pendingCameraUri.value = uri
        takeFlightDocumentPhoto.launch(uri)
    }
}
