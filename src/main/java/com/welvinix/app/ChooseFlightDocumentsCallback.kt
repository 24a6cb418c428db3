/*
 * Takes the files chosen in a multi-file picker, tries to keep read access to each, and appends
 * them to the shared flight-document list.
 */
package com.welvinix.app

import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.welvinix.feature.upload.FlightDocumentFile

internal class ChooseFlightDocumentsCallback(
    private val activity: MainActivity,
    private val flightDocumentFiles: MutableState<List<FlightDocumentFile>>,
) : (List<Uri>) -> Unit {
    override fun invoke(uris: List<Uri>) {
        uris.forEach { uri ->
            runCatching {
                activity.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        val mapped = uris.map { FlightDocumentFile(it.toString(), activity.displayName(it)) }
        // distinctBy keeps the first entry per URI string, so a re-picked file keeps its earlier
        // name.
        flightDocumentFiles.value = (flightDocumentFiles.value + mapped).distinctBy { it.uri }
    }
}
