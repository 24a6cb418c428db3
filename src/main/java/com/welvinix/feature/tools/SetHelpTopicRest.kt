/*
 * No-argument callback that sets helpTopic to "rest", replacing any earlier topic.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetHelpTopicRest(private val helpTopic: MutableState<String>) : () -> Unit {
    override operator fun invoke() {
        helpTopic.value = "rest"
    }
}
