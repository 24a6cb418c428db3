/*
 * Callback that sets the document type on each file with the given uri and keeps other entries as
 * they are. It then assigns the rebuilt list so state readers see the change.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import com.welvinix.feature.upload.FlightDocumentFile
import com.welvinix.feature.upload.FlightDocumentType

class FlightDocumentTypeUpdater(
    private val flightDocumentFiles: MutableState<List<FlightDocumentFile>>,
) : (String, FlightDocumentType) -> Unit {
    override fun invoke(uri: String, type: FlightDocumentType) {
        flightDocumentFiles.value = flightDocumentFiles.value.map { file ->
            if (file.uri == uri) file.copy(type = type) else file
        }
    }
}
