/*
 * Callable that starts account deletion: it updates the dialog flags synchronously, then runs the
 * deletion in the given coroutine scope.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StartAccountDeletion(
    private val scope: CoroutineScope,
    private val accountPendingState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val failedState: MutableState<Boolean>,
    private val actions: AndroidSettingsExternalActions,
) : () -> Unit {
    override fun invoke() {
        accountPendingState.value = false
        busyState.value = true
        // Clearing a previous failure first means only this attempt's outcome can set it again.
        failedState.value = false
        scope.launch {
            runAccountDeletion(
                actions = actions,
                failedState = failedState,
                busyState = busyState,
            )
        }
    }
}
