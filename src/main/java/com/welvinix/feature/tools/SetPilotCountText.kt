/*
 * Text callback that stores each new string in pilotCountText unchanged; the text is not converted
 * to a number here.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetPilotCountText(private val pilotCountText: MutableState<String>) : (String) -> Unit {
    override operator fun invoke(it: String) {
        pilotCountText.value = it
    }
}
