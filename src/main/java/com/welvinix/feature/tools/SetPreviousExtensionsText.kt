/*
 * Text callback that stores each new string in previousExtensionsText unchanged; the text is not
 * parsed or checked here.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetPreviousExtensionsText(private val previousExtensionsText: MutableState<String>) :
    (String) -> Unit {
    override operator fun invoke(it: String) {
        previousExtensionsText.value = it
    }
}
