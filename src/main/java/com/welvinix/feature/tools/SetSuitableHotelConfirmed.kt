/*
 * Boolean callback that writes each checked flag into suitableHotelConfirmed, so composables
 * reading that state recompose.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetSuitableHotelConfirmed(
    private val suitableHotelConfirmed: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override operator fun invoke(checked: Boolean) {
        suitableHotelConfirmed.value = checked
    }
}
