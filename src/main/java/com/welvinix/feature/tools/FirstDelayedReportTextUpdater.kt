/*
 * Text-change callback that stores each new string in the first delayed report text state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class FirstDelayedReportTextUpdater(
    private val firstDelayedReportText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        firstDelayedReportText.value = it
    }
}
