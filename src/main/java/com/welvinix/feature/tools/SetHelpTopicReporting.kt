/*
 * No-argument callback that sets the shared help-topic state to the fixed key "reporting".
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetHelpTopicReporting(private val helpTopic: MutableState<String>): () -> Unit {
    override fun invoke() { helpTopic.value = "reporting" }
}
