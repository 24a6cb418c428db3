/*
 * Callback that writes the given Boolean straight into the actual report confirmation state, with
 * no checks.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

private class ActualReportConfirmedSetter(
    private val actualReportConfirmed: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        actualReportConfirmed.value = value
    }
}
