/*
 * Exports the role's logbook through the model's PDF export to the URI from a save dialog; null is
 * skipped.
 */
package com.welvinix.app

import android.net.Uri

import com.welvinix.core.model.UserRole

internal class SaveLogbookPdfCallback(
    private val activity: MainActivity,
    private val role: UserRole,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        if (uri != null) {
            activity.model.exportLogbookPdf(uri, role)
        }
    }
}
