/*
 * Holds files and flight choices; it starts with no selected flight and a blank manual flight.
 */
package com.welvinix.feature.upload

data class FlightDocumentPackageState(
    val files: List<FlightDocumentFile> = emptyList(),
    val flights: List<FlightDocumentChoice> = emptyList(),
    val selectedFlightID: String? = null,
    val manualFlight: String = "",
)
