package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

/**
 * Replaces any previous help topic with the fixed key "reporting".
 */
internal class CrewFTLContent4_1_7_1(private val helpTopic: MutableState<String>): () -> Unit {
    override fun invoke() { helpTopic.value = "reporting" }
}
