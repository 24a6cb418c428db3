/*
 * Same pattern for payroll: it clears the settings flag, then sets the selected destination id to
 * "payroll".
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal class SelectPayrollAction(
    private val settingsOpen: MutableState<Boolean>,
    private val selectedId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        settingsOpen.value = false
        selectedId.value = "payroll"
    }
}
