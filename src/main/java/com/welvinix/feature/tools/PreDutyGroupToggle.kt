/*
 * Inverts the shared pre-duty open flag on every call, so two calls restore the original value.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class PreDutyGroupToggle(
    private val preDutyOpenDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        preDutyOpenDelegate.value = preDutyOpenDelegate.value.not()
    }
}
