/*
 * Opens the system notification settings screen for this app, which the intent names through the
 * activity's package name in EXTRA_APP_PACKAGE.
 */
package com.welvinix.app

import android.content.Intent

class OpenNotificationSettingsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val intent = Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
            android.provider.Settings.EXTRA_APP_PACKAGE,
            activity.packageName,
        )
        activity.startActivity(intent)
    }
}
