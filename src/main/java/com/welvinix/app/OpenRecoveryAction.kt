/*
 * Opens recovery with file mode off, writing the mode flag before the open flag, and both flags
 * are shared Compose state.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal class OpenRecoveryAction(
    private val recoveryFileMode: MutableState<Boolean>,
    private val recoveryOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        recoveryFileMode.value = false
        recoveryOpen.value = true
    }
}
