/*
 * Callback that stores raw hotel transfer text in its state without parsing or trimming it.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

private class HotelTransferTextSetter(
    private val hotelTransferText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        hotelTransferText.value = value
    }
}
