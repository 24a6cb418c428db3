/*
 * Hands a picked personal document to the model; a cancelled pick (null) is ignored.
 */
package com.welvinix.app

import android.net.Uri

internal class ChoosePersonalDocumentCallback(
    private val activity: MainActivity,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        if (uri != null) {
            activity.model.importPersonalDocument(uri)
        }
    }
}
