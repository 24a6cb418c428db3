/*
 * Sends a picked roster file to the model's PDF import for the fixed role; null, a cancelled pick,
 * is skipped.
 */
package com.welvinix.app

import android.net.Uri

import com.welvinix.core.model.UserRole

internal class ChooseRosterCallback(
    private val activity: MainActivity,
    private val role: UserRole,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        if (uri != null) {
            activity.model.importPdf(uri, role)
        }
    }
}
