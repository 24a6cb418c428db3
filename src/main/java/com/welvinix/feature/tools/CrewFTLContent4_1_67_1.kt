package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

/**
 * Replaces any previous help topic with the fixed key "discretion".
 */
internal class CrewFTLContent4_1_67_1(private val helpTopic: MutableState<String>): () -> Unit {
    override fun invoke() { helpTopic.value = "discretion" }
}
