/*
 * Text callback that stores each new string in minimumCrewRestText as typed, without parsing or
 * validation.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetMinimumCrewRestText(private val minimumCrewRestText: MutableState<String>) :
    (String) -> Unit {
    override operator fun invoke(it: String) {
        minimumCrewRestText.value = it
    }
}
