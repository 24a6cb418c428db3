/*
 * Writes "result" into the given help-topic state when invoked, and can be used only inside this
 * file.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

private class OpenResultHelpAlt(
    private val helpTopic: MutableState<String>
) : () -> Unit {
override fun invoke() {
        helpTopic.value = "result"
    }
}
