/*
 * Closes the account recovery screen by setting the shared open flag to false.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal class CloseAccountRecoveryScreen(
    private val recoveryOpen: MutableState<Boolean>,
) {
    operator fun invoke() {
        recoveryOpen.value = false
    }
}
