/*
 * Stores new release text and clears the release fold, so a fold picked for earlier text does not
 * remain.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

private class ActualReleaseTextSetter(
    private val actualReleaseText: MutableState<String>,
    private val releaseFold: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        actualReleaseText.value = value
        releaseFold.value = ""
    }
}
