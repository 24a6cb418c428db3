/*
 * Estimates how many minutes of a flight fall in darkness. estimate settles the cases that need no
 * computation first. It then walks the off-to-on block in slices, places each slice midpoint on a
 * straight line between the coordinates via interpolate, and tests solarElevation there.
 */
package com.welvinix.core.domain.logbook

import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin

object LogbookNightCalculator {
    const val METHOD = "civil-twilight-route-sampling"
    const val VERSION = "1"

    /**
     * Precedence is fixed: a protected value wins even for simulator or diversion flights, then
     * simulator, diversion, incomplete times and missing coordinates.
     */
    fun estimate(timing: LogbookTiming, departure: LogbookCoordinate?, arrival: LogbookCoordinate?, protectedMinutes: Int? = null, simulator: Boolean = false, diversion: Boolean = false): NightEstimate {
        if (protectedMinutes != null) {
            // 2160 minutes matches the 36-hour span LogbookTiming allows; out-of-range values
            // throw rather than return a status.
            require(protectedMinutes in 0..2160)
            return NightEstimate(protectedMinutes, NightStatus.PROTECTED)
        }
        if (simulator) return NightEstimate(null, NightStatus.SIMULATOR)
        if (diversion) return NightEstimate(null, NightStatus.DIVERSION)
        if (!timing.isComplete) return NightEstimate(null, NightStatus.MISSING_TIMES)
        if (departure == null || arrival == null) return NightEstimate(null, NightStatus.MISSING_COORDINATES)
        val start = requireNotNull(timing.off)
        val totalMinutes = Duration.between(start, timing.on).toMillis() / 60_000.0
        if (totalMinutes <= 0 || totalMinutes > 2160) return NightEstimate(null, NightStatus.INVALID_DURATION)
        var elapsed = 0.0
        var night = 0.0
        // Sample the great-circle-free linear route in slices of up to five minutes.
        while (elapsed < totalMinutes) {
            // A 12-minute block gives slices of 5, 5 and 2 minutes, sampled at 2.5, 7.5 and 11
            // minutes.
            val slice = minOf(5.0, totalMinutes - elapsed)
            val sampleMinutes = elapsed + slice / 2.0
            val point = interpolate(departure, arrival, sampleMinutes / totalMinutes)
            val sampleTime = start.plusMillis((sampleMinutes * 60_000).roundToLong())
            // Civil twilight: sun more than 6 degrees below the horizon counts as night.
            if (solarElevation(sampleTime, point) < -6.0) night += slice
            elapsed += slice
        }
        return NightEstimate(night.roundToInt(), NightStatus.ESTIMATED)
    }

    private fun interpolate(a: LogbookCoordinate, b: LogbookCoordinate, fraction: Double): LogbookCoordinate {
        var longitudeDelta = b.longitude - a.longitude
        // Wrapping makes the route cross the antimeridian the short way: 170 to -170 gives -340,
        // corrected to +20.
        if (longitudeDelta > 180) longitudeDelta -= 360
        if (longitudeDelta < -180) longitudeDelta += 360
        var longitude = a.longitude + longitudeDelta * fraction
        if (longitude > 180) longitude -= 360
        if (longitude < -180) longitude += 360
        return LogbookCoordinate(a.latitude + (b.latitude - a.latitude) * fraction, longitude)
    }

    private fun solarElevation(time: Instant, point: LogbookCoordinate): Double {
        val z = time.atZone(ZoneOffset.UTC)
        val dayFraction = z.hour + z.minute / 60.0 + z.second / 3600.0
        val year = z.toLocalDate().lengthOfYear()
        // Fractional-year angle in radians, zero at noon UTC on 1 January.
        val gamma = 2 * PI / year * (z.dayOfYear - 1 + (dayFraction - 12) / 24)
        val equationTime = 229.18 * (0.000075 + 0.001868 * cos(gamma) - 0.032077 * sin(gamma) - 0.014615 * cos(2 * gamma) - 0.040849 * sin(2 * gamma))
        val declination = 0.006918 - 0.399912 * cos(gamma) + 0.070257 * sin(gamma) - 0.006758 * cos(2 * gamma) + 0.000907 * sin(2 * gamma) - 0.002697 * cos(3 * gamma) + 0.00148 * sin(3 * gamma)
        // True solar time: UTC minutes plus the equation of time plus four minutes per degree
        // east, wrapped into one day.
        val minuteOfDay = (dayFraction * 60 + equationTime + 4.0 * point.longitude).mod(1440.0)
        // Subtracting 180 degrees puts local solar noon at hour angle zero.
        val hourAngle = (minuteOfDay / 4.0 - 180.0) * PI / 180.0
        val latitude = point.latitude * PI / 180.0
        val cosZenith = sin(latitude) * sin(declination) + cos(latitude) * cos(declination) * cos(hourAngle)
        // Clamping keeps rounding from pushing asin out of its domain; the result is elevation in
        // degrees.
        return asin(cosZenith.coerceIn(-1.0, 1.0)) * 180.0 / PI
    }
}
