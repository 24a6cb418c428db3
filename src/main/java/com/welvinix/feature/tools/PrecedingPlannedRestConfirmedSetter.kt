/*
 * Callback that writes the given Boolean directly into the preceding planned rest confirmation
 * state, unchecked.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

private class PrecedingPlannedRestConfirmedSetter(
    private val precedingPlannedRestConfirmed: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        precedingPlannedRestConfirmed.value = value
    }
}
