/*
 * Text callback that stores each new string in longestSectorText as typed, without parsing or
 * validation.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetLongestSectorText(private val longestSectorText: MutableState<String>) :
    (String) -> Unit {
    override operator fun invoke(it: String) {
        longestSectorText.value = it
    }
}
