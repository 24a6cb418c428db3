/*
 * Saves the device-lock setting in a coroutine; turning it on needs a secure screen lock,
 * otherwise nothing is saved.
 */
package com.welvinix.app

import android.app.KeyguardManager
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdateDeviceLockAction(
    private val activity: MainActivity,
    private val scope: CoroutineScope,
) {
    operator fun invoke(enabled: Boolean) {
        if (enabled) {
            val keyguard = activity.getSystemService(KeyguardManager::class.java)
            // A missing KeyguardManager is treated like a device without a secure lock.
            if (keyguard == null || !keyguard.isDeviceSecure) {
                Toast.makeText(activity, R.string.settings_secure_lock_required, Toast.LENGTH_LONG).show()
                // Send the user to set up a secure screen lock first.
                activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                return
            }
        }
        // Turning the lock off skips the keyguard check and goes straight to the save.
        scope.launch { activity.preferences.updateDeviceLock(enabled) }
    }
}
