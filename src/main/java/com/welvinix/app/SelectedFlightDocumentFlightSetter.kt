/*
 * Callback that stores the value the send action matches against calendar event ids; null clears
 * the selection.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

class SelectedFlightDocumentFlightSetter(
    private val selectedFlightDocumentFlight: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(s: String?) {
        selectedFlightDocumentFlight.value = s
    }
}
