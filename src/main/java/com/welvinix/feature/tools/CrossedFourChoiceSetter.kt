/*
 * Callback that stores the given string as the crossed four choice, without any change.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

private class CrossedFourChoiceSetter(
    private val crossedFourChoice: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        crossedFourChoice.value = value
    }
}
