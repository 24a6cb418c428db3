package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

/**
 * Text-field callback; clears reportFold on every edit, even if the text is unchanged.
 */
internal class ReportTextUpdater(
    private val reportText: MutableState<String>,
    private val reportFold: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        reportText.value = it
        // A new report time invalidates the previous fold value
        reportFold.value = ""
    }
}
