/*
 * Saves privacy with only hidesCrewNames changed, keeping busy raised during the save and setting
 * failed when it is not saved.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal suspend fun savePrivacyFirstFlag(
    actions: AndroidSettingsExternalActions,
    state: AndroidSettingsUiState,
    value: Boolean,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) {
    busy.value = true
    // The other privacy fields come from state, so it must be the current snapshot.
    val saved = actions.savePrivacy(state.privacy.copy(hidesCrewNames = value))
    failed.value = !saved
    busy.value = false
}
