/*
 * String callback that stores each chosen value in plannedCombination unchanged, so readers of
 * that state recompose.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetPlannedCombination(private val plannedCombination: MutableState<String>) :
    (String) -> Unit {
    override operator fun invoke(it: String) {
        plannedCombination.value = it
    }
}
