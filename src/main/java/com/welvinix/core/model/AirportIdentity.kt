package com.welvinix.core.model

/**
 * Airport identity with its three-letter IATA code, an optional ICAO code,
 * a display name and an optional time zone identifier.
 */
data class AirportIdentity(
    val iata: String,
    val icao: String?,
    val name: String,
    val timeZoneIdentifier: String? = null,
) {
    /**
     * A null ICAO code is dropped, so no trailing separator appears.
     */
    val label: String
        get() = listOfNotNull(name, iata, icao).joinToString(" · ")
}
