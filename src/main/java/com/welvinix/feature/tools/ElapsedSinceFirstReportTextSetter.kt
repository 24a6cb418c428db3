/*
 * Callback that writes raw text into the elapsed-since-first-report state; no parsing or trimming
 * happens here.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

private class ElapsedSinceFirstReportTextSetter(
    private val elapsedSinceFirstReportText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        elapsedSinceFirstReportText.value = value
    }
}
