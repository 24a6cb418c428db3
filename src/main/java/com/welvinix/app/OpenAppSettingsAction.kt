/*
 * Opens the system app-details settings screen, where the package: URI names this app's own page
 * to show.
 */
package com.welvinix.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings

internal class OpenAppSettingsAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${activity.packageName}")
            )
        )
    }
}
