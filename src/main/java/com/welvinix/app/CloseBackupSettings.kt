/*
 * Callback that closes backup settings by passing false to setBackupSettingsOpen on the shared
 * flag.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal class CloseBackupSettings(
    private val backupSettingsOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setBackupSettingsOpen(backupSettingsOpen, false)
    }
}
