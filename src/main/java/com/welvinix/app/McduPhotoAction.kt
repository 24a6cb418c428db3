/*
 * Creates an empty JPEG file under the cache "mcdu" folder, gets a content uri for it and launches
 * the camera launcher to write into it. The uri is stored before launching so the result handler
 * can find the photo.
 */
package com.welvinix.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File

class McduPhotoAction(
    private val activity: MainActivity,
    private val takeMcduPhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingMcduUri: MutableState<Uri?>,
) : () -> Unit {
    override fun invoke() {
        val dir = File(activity.cacheDir, "mcdu")
        dir.mkdirs()
        val file = File.createTempFile("mcdu-", ".jpg", dir)
        // getUriForFile throws unless a FileProvider with this authority is set up to cover the
        // cache folder.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
        pendingMcduUri.value = uri
        takeMcduPhoto.launch(uri)
    }
}
