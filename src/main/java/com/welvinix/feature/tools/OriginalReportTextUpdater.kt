/*
 * Text-change callback that writes each new string into the original report text state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class OriginalReportTextUpdater(
    private val originalReportText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        originalReportText.value = it
    }
}
