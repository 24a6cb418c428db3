package com.welvinix.feature.upload

import androidx.compose.runtime.MutableState

internal class DocumentTypeClick(
    private val onType: (String, FlightDocumentType) -> Unit,
    private val file: FlightDocumentFile,
    private val type: FlightDocumentType,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Gives the file, by its uri, the chosen type, then closes the menu.
     */
    override fun invoke() {
        onType(file.uri, type)
        expanded.value = false
    }
}
