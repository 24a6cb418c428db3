/*
 * Click callback paired with DiscretionFatigueOption that stores this option's value as the shared
 * selection.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetDiscretionFatigueOption(
    private val value: String,
    private val discretionFatigue: MutableState<String>
): () -> Unit {
    override fun invoke() { discretionFatigue.value = value }
}
