/*
 * Selects the "result" help topic by writing it into the shared help-topic state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class OpenResultHelp(
    private val helpTopic: MutableState<String>
) : () -> Unit {
override fun invoke() {
        helpTopic.value = "result"
    }
}
