/*
 * Writes the appearance string without checking it; any value other than system, light or dark
 * reads back as system.
 */
package com.welvinix.core.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.updateAppearance(value: String) {
    this[DevicePreferencesRepository.APPEARANCE] = value
}
