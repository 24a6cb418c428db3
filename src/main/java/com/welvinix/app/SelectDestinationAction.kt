/*
 * Click callback that makes its destination current by writing the destination's id into the
 * shared selectedId state.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal class SelectDestinationAction(
    private val destination: ShellDestination,
    private val selectedId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedId.value = destination.id
    }
}
