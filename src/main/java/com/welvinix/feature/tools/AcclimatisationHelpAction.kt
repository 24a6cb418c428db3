/*
 * A no-argument callback that points the shared help-topic state at the acclimatisation topic.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class AcclimatisationHelpAction(private val helpTopic: MutableState<String>): () -> Unit {
    override fun invoke() {
        helpTopic.value = "acclimatisation"
    }
}
