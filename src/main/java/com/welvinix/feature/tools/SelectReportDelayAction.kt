/*
 * Click callback that writes its fixed value into the shared report delay state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SelectReportDelayAction(
    private val value: String,
    private val reportDelayState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        reportDelayState.value = value
    }
}
