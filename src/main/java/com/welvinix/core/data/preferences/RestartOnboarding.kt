/*
 * Sets the onboarding-complete flag to false, so the collector reports onboarding as unfinished.
 */
package com.welvinix.core.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.restartOnboarding() {
    this[DevicePreferencesRepository.ONBOARDING_COMPLETE] = false
}
