/*
 * Leaves settings and selects the destination whose id is "logbook", writing both shared states in
 * one callback.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal class SelectLogbookAction(
    private val settingsOpen: MutableState<Boolean>,
    private val selectedId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        settingsOpen.value = false
        selectedId.value = "logbook"
    }
}
