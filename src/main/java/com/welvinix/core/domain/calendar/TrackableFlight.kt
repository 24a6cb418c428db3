package com.welvinix.core.domain.calendar

data class TrackableFlight(
    val event: CalendarEvent,
    val commercialNumber: String,
) {
    /**
     * The flight number is lowercased in the path, so "AB123" becomes ".../ab123".
     */
    val externalURL: String
        get() = "https://www.flightradar24.com/data/flights/${commercialNumber.lowercase()}"
}
