/*
 * Callable that dismisses the pending account deletion by setting its flag to false.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal class ClearAccountPending(
    private val accountPendingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        accountPendingState.value = false
    }
}
