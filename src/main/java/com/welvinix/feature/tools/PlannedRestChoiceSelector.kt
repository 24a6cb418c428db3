/*
 * Click callback that writes its fixed option value into the shared planned rest choice state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

private class PlannedRestChoiceSelector(
    private val value: String,
    private val plannedRestChoice: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        plannedRestChoice.value = value
    }
}
