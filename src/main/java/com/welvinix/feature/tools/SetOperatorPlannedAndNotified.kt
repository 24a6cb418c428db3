/*
 * Boolean callback that writes each checked flag into operatorPlannedAndNotified, so any
 * composable reading that state recomposes.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetOperatorPlannedAndNotified(
    private val operatorPlannedAndNotified: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override operator fun invoke(checked: Boolean) {
        operatorPlannedAndNotified.value = checked
    }
}
