package com.welvinix.core.domain.logbook

/** Latitude/longitude point, limited to finite in-range values. */
data class LogbookCoordinate(val latitude: Double, val longitude: Double) {
    init {
        require(!latitude.isInfinite() && !latitude.isNaN() && !longitude.isInfinite() && !longitude.isNaN())
        // Bounds are inclusive, so poles and the ±180 meridian are accepted.
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0)
    }
}
