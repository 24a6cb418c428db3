/*
 * Callable that cancels a pending data deletion by clearing the selected scope to null.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal class ClearPendingDeletion(
    private val pendingState: MutableState<SettingsDeletionScope?>,
) : () -> Unit {
    override fun invoke() {
        pendingState.value = null
    }
}
