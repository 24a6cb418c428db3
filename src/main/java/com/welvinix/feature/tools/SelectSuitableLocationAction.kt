/*
 * Click callback that writes its fixed value into the shared suitable location state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SelectSuitableLocationAction(
    private val value: String,
    private val suitableLocationState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        suitableLocationState.value = value
    }
}
