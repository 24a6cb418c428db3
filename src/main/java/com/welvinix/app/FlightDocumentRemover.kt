/*
 * Callback that drops every file with the given uri from the shared flight document list; a uri
 * that matches nothing leaves the contents unchanged.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import com.welvinix.feature.upload.FlightDocumentFile

class FlightDocumentRemover(
    private val flightDocumentFiles: MutableState<List<FlightDocumentFile>>,
) : (String) -> Unit {
    override fun invoke(uri: String) {
        flightDocumentFiles.value = flightDocumentFiles.value.filterNot { it.uri == uri }
    }
}
