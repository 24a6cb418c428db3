/*
 * No-argument callback that calls cancel on the upload held by the activity's model.
 */
package com.welvinix.app

internal class CancelUploadAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.model.upload.cancel()
    }
}
