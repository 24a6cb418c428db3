/*
 * Handles the camera result for an MCDU photo. A completed capture goes to the model; otherwise
 * the unused capture URI is deleted, and the pending URI is cleared.
 */
package com.welvinix.app

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class MainActivityTakeMcduPhoto(
    private val activity: MainActivity,
    private val pendingMcduUriDelegate: MutableState<Uri?>
) : (Boolean) -> Unit {
    override fun invoke(cameraCompleted: Boolean) {
        val uri = pendingMcduUriDelegate.value
        if (cameraCompleted && uri != null) {
            activity.model.applyMcduPhoto(uri)
        } else if (uri != null) {
            // Any deletion failure is swallowed, so the pending URI still gets cleared.
            runCatching { activity.contentResolver.delete(uri, null, null) }
        }
        pendingMcduUriDelegate.value = null
    }
}
