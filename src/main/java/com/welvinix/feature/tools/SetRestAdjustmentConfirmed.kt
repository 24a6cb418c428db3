/*
 * Boolean callback that writes each checked flag into restAdjustmentConfirmed, so any composable
 * reading that state recomposes.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetRestAdjustmentConfirmed(
    private val restAdjustmentConfirmed: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override operator fun invoke(checked: Boolean) {
        restAdjustmentConfirmed.value = checked
    }
}
