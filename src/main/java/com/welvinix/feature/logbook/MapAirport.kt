package com.welvinix.feature.logbook

/**
 * code is the text MapRoute.id joins; the coordinates place the airport.
 */
internal data class MapAirport(val code: String, val latitude: Double, val longitude: Double)
