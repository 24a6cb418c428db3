/*
 * Boolean callback that stores each checked flag in cabinComplementApproved, so any composable
 * reading that state recomposes.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetCabinComplementApproved(
    private val cabinComplementApproved: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override operator fun invoke(checked: Boolean) {
        cabinComplementApproved.value = checked
    }
}
