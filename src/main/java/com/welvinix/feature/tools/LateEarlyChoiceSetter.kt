/*
 * Callback that writes the chosen string into the late/early choice state, keeping it exactly as
 * given.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

private class LateEarlyChoiceSetter(
    private val lateEarlyChoice: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        lateEarlyChoice.value = value
    }
}
