/*
 * Text callback that stores each new string in landingPilotRestText as typed, without parsing or
 * validation.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetLandingPilotRestText(private val landingPilotRestText: MutableState<String>) :
    (String) -> Unit {
    override operator fun invoke(it: String) {
        landingPilotRestText.value = it
    }
}
