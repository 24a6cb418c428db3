/*
 * Saves the name and home base, then mirrors the boolean result into the failed flag and clears
 * the busy flag.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import com.welvinix.core.model.UserRole

internal suspend fun accountProfileSave(
    actions: AndroidSettingsExternalActions,
    role: UserRole,
    nameState: MutableState<String>,
    baseState: MutableState<String>,
    failedState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    val saved = actions.saveProfile(
        nameState.value,
        // Family members have no home base
        baseState.value.takeIf { role != UserRole.FAMILY },
    )
    failedState.value = !saved
    // Busy is cleared only once saveProfile has returned.
    busyState.value = false
}
