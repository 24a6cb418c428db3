/*
 * Asks the user to confirm their device credential through the system keyguard prompt, with the
 * app-lock title as its label. If no prompt can be built, it opens the system security settings
 * instead.
 */
package com.welvinix.app

import android.app.KeyguardManager
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

internal class MainActivityRequestUnlock(
    private val activity: MainActivity,
    private val unlockDevice: ManagedActivityResultLauncher<Intent, ActivityResult>
) : () -> Unit {
    override fun invoke() {
        val intent = activity.getSystemService(KeyguardManager::class.java)
            ?.createConfirmDeviceCredentialIntent(activity.getString(R.string.settings_app_lock), null)
        // The keyguard returns no intent when the device has no secure lock screen set, and the
        // settings screen is where one can be set up.
        if (intent != null) {
            unlockDevice.launch(intent)
        } else {
            activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
        }
    }
}
