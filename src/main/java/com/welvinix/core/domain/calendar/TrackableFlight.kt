package com.welvinix.core.domain.calendar

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

data class TrackableFlight(
    val event: CalendarEvent,
    val commercialNumber: String,
) {
    /**
     * The flight number is lowercased in the path, so "AB123" becomes ".../ab123".
     */
    val externalURL: String
        get() = "https://www.flightradar24.com/data/flights/${commercialNumber.lowercase()}"

    val trackingUrl: String
        get() = externalURL

    /** Only flights with a start instant are trackable, so this never fails for them. */
    val scheduledDeparture: Instant
        get() = event.startInstant!!

    val scheduledArrival: Instant
        get() = event.endInstant ?: scheduledDeparture

    // Roster times are UTC; no per-airport zone is known.
    val departureTimeZone: ZoneId
        get() = ZoneOffset.UTC

    val arrivalTimeZone: ZoneId
        get() = ZoneOffset.UTC

    // No live flight status source exists, so there is never an actual arrival.
    val actualArrival: Instant?
        get() = null
}
