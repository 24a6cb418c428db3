/*
 * Flips the shared settings-open flag on each invocation.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal class SettingsToggleAction(
    private val settingsOpen: MutableState<Boolean>,
    private val backupSettingsOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Closing the settings also closes the backup settings
        if (settingsOpen.value) backupSettingsOpen.value = false
        // The flip comes after the check, so the backup flag is cleared only when this click
        // closes settings.
        settingsOpen.value = !settingsOpen.value
    }
}
