/*
 * No-argument callback that sets helpTopic to "split", replacing any earlier topic.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetHelpTopicSplit(private val helpTopic: MutableState<String>) : () -> Unit {
    override operator fun invoke() {
        helpTopic.value = "split"
    }
}
