/*
 * Callable that starts deletion of the scope captured at construction, closing the pending prompt
 * and resetting busy, failed and result before launching runDataDeletion in the given scope.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StartDataDeletion(
    private val scope: CoroutineScope,
    private val pendingState: MutableState<SettingsDeletionScope?>,
    private val busyState: MutableState<Boolean>,
    private val failedState: MutableState<Boolean>,
    private val resultState: MutableState<Int?>,
    private val actions: AndroidSettingsExternalActions,
    private val selected: SettingsDeletionScope,
) : () -> Unit {
    override fun invoke() {
        pendingState.value = null
        busyState.value = true
        failedState.value = false
        // Clearing the old result keeps a previous run's value from showing while this one is
        // busy.
        resultState.value = null
        scope.launch {
            runDataDeletion(
                actions = actions,
                selected = selected,
                resultState = resultState,
                failedState = failedState,
                busyState = busyState,
            )
        }
    }
}
