/*
 * An airport code with its latitude and longitude, used as a MapRoute endpoint.
 */
package com.welvinix.feature.logbook

data class MapAirport(val code: String, val latitude: Double, val longitude: Double)
