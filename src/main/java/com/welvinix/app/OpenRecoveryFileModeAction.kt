/*
 * Uses the same pair of shared flags as the plain recovery action, but turns file mode on before
 * marking recovery open.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal class OpenRecoveryFileModeAction(
    private val recoveryFileMode: MutableState<Boolean>,
    private val recoveryOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        recoveryFileMode.value = true
        recoveryOpen.value = true
    }
}
