/*
 * Click callback that passes the chosen flight's id to the flight handler.
 */
package com.welvinix.feature.upload

internal class FlightChoiceClick(
    private val onFlight: (String?) -> Unit,
    private val flight: FlightDocumentChoice,
) : () -> Unit {
    override fun invoke() {
        onFlight(flight.id)
    }
}
