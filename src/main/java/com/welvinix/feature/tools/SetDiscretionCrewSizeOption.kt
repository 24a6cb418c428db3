/*
 * Click callback paired with DiscretionCrewSizeOption that stores this option's value as the
 * shared selection.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetDiscretionCrewSizeOption(private val value: String, private val discretionCrewSize: MutableState<String>): () ->
    Unit {
    override fun invoke() { discretionCrewSize.value = value }
}
