/*
 * Callback that stores the chosen release fold string directly in its state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

private class ReleaseFoldSetter(
    private val releaseFold: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        releaseFold.value = value
    }
}
