/*
 * Callback that stores raw maximum time difference text in its state; no parsing happens here.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

private class MaximumTimeDifferenceTextSetter(
    private val maximumTimeDifferenceText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        maximumTimeDifferenceText.value = value
    }
}
