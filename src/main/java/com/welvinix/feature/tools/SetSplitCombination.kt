/*
 * String callback that stores each chosen value in splitCombination unchanged, so readers of that
 * state recompose.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetSplitCombination(private val splitCombination: MutableState<String>) :
    (String) -> Unit {
    override operator fun invoke(it: String) {
        splitCombination.value = it
    }
}
