/*
 * Click callback that stores its fixed value as the shared crew group selection.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SelectCrewGroupAction(
    private val value: String,
    private val crewGroup: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        crewGroup.value = value
    }
}
