/*
 * Stores manually typed flight text and clears the calendar selection, so that the send action
 * falls back to the typed text.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

class ManualFlightChangeHandler(
    private val manualFlightDocumentFlight: MutableState<String>,
    private val selectedFlightDocumentFlight: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        manualFlightDocumentFlight.value = it
        selectedFlightDocumentFlight.value = null
    }
}
