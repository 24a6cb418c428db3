/*
 * Handles the camera result for a flight document photo. A completed capture with a pending URI is
 * appended to the document list, and the pending URI is cleared in every case.
 */
package com.welvinix.app

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.welvinix.feature.upload.FlightDocumentFile

internal class MainActivityTakeFlightDocumentPhoto(
    private val activity: MainActivity,
    private val pendingCameraUriDelegate: MutableState<Uri?>,
    private val flightDocumentFilesDelegate: MutableState<List<FlightDocumentFile>>
) : (Boolean) -> Unit {
    override fun invoke(cameraCompleted: Boolean) {
        val uri = pendingCameraUriDelegate.value
        if (cameraCompleted && uri != null) {
            // The name uses the list size before appending, plus one. With two files already
            // listed, the new photo is numbered 3.
            flightDocumentFilesDelegate.value =
                flightDocumentFilesDelegate.value +
                    FlightDocumentFile(
                        uri = uri.toString(),
                        name = activity.getString(
                            R.string.flight_document_photo_name,
                            flightDocumentFilesDelegate.value.size + 1
                        )
                    )
        }
        pendingCameraUriDelegate.value = null
    }
}
