/*
 * Resets the flight document folder and reports the outcome as a string resource id in the
 * feedback state.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal suspend fun saveFlightDocumentFolder(
    actions: AndroidSettingsExternalActions,
    feedbackState: MutableState<Int?>,
) {
    // A null folder resets to local storage
    val saved = actions.saveFlightDocumentFolder(null)
    feedbackState.value = if (saved) {
        R.string.settings_flight_folder_local
    } else {
        R.string.settings_save_failed
    }
}
