/*
 * Saves privacy with only hidesCourseType changed, keeping busy raised during the save and setting
 * failed when it is not saved.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal suspend fun savePrivacySecondFlag(
    actions: AndroidSettingsExternalActions,
    state: AndroidSettingsUiState,
    value: Boolean,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) {
    busy.value = true
    // The remaining privacy fields are written back from state, so a stale snapshot would
    // overwrite newer values.
    val saved = actions.savePrivacy(state.privacy.copy(hidesCourseType = value))
    failed.value = !saved
    busy.value = false
}
