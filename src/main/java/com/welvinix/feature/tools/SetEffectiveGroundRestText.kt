/*
 * Text callback that stores each new string in effectiveGroundRestText unchanged, with no parsing
 * or validation here.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetEffectiveGroundRestText(private val effectiveGroundRestText: MutableState<String>) :
    (String) -> Unit {
    override operator fun invoke(it: String) {
        effectiveGroundRestText.value = it
    }
}
