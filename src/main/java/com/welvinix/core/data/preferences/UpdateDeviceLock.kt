/*
 * Stores whether the device lock is enabled; an absent key reads back as disabled.
 */
package com.welvinix.core.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.updateDeviceLock(enabled: Boolean) {
    this[DevicePreferencesRepository.DEVICE_LOCK] = enabled
}
