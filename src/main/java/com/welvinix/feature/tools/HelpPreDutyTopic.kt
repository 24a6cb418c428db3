/*
 * Sets the shared help topic to the fixed key "preDuty" each time it is invoked.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class HelpPreDutyTopic(
    private val helpTopicDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        helpTopicDelegate.value = "preDuty"
    }
}
