/*
 * Links two MapAirports. The id joins their codes with an en dash, for example AAA–BBB.
 */
package com.welvinix.feature.logbook

data class MapRoute(val from: MapAirport, val to: MapAirport) {
    val id: String
        get() = "${from.code}–${to.code}"
}
