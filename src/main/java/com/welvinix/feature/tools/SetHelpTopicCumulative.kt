/*
 * No-argument callback that sets the shared help-topic state to the fixed key "cumulative".
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetHelpTopicCumulative(private val helpTopic: MutableState<String>): () -> Unit {
    override fun invoke() { helpTopic.value = "cumulative" }
}
