/*
 * Click callback that passes the file's uri to the remove handler.
 */
package com.welvinix.feature.upload

internal class DocumentRemoveClick(
    private val onRemove: (String) -> Unit,
    private val file: FlightDocumentFile,
) : () -> Unit {
    override fun invoke() {
        onRemove(file.uri)
    }
}
