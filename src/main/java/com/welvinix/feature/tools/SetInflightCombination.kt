/*
 * String callback that stores each chosen value in inflightCombination unchanged, so readers of
 * that state recompose.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetInflightCombination(private val inflightCombination: MutableState<String>) :
    (String) -> Unit {
    override operator fun invoke(it: String) {
        inflightCombination.value = it
    }
}
