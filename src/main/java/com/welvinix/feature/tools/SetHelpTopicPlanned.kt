/*
 * No-argument callback that sets helpTopic to "planned", overwriting whatever topic was set
 * before.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetHelpTopicPlanned(private val helpTopic: MutableState<String>) : () -> Unit {
    override operator fun invoke() {
        helpTopic.value = "planned"
    }
}
