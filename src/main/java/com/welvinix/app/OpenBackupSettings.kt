/*
 * Callback that opens backup settings by passing true to setBackupSettingsOpen.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal class OpenBackupSettings(
    private val backupSettingsOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setBackupSettingsOpen(backupSettingsOpen, true)
    }
}
