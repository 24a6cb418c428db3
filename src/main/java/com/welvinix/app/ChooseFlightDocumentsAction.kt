/*
 * Starts the given launcher with the PDF and any-image MIME types, and its result is a list of
 * URIs, so several files can come back.
 */
package com.welvinix.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class ChooseFlightDocumentsAction(
    private val chooseFlightDocuments: ManagedActivityResultLauncher<Array<String>, List<Uri>>
) : () -> Unit {
    override fun invoke() {
        chooseFlightDocuments.launch(arrayOf("application/pdf", "image/*"))
    }
}
