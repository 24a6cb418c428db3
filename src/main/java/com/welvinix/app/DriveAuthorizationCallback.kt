/*
 * Passes the Drive authorization screen's result intent to the model without checking the result
 * code.
 */
package com.welvinix.app

import androidx.activity.result.ActivityResult

internal class DriveAuthorizationCallback(
    private val activity: MainActivity,
) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        activity.model.completeDriveAuthorization(result.data)
    }
}
