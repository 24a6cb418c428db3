/*
 * Converts between instants and local date-times in a named zone, returning a sealed result that
 * separates gaps, overlaps and invalid identifiers.
 */
package com.welvinix.core.domain.tools

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/** Explicit-zone UTC ↔ local conversion. */
object CrewFTLClock {
    fun resolve(local: LocalDateTime, timeZoneIdentifier: String): FTLLocalResolution {
        val zone = runCatching { ZoneId.of(timeZoneIdentifier) }.getOrNull() ?: return FTLLocalResolution.InvalidInput
        // A DST gap yields no valid offsets and an overlap yields two.
        val candidates = zone.rules.getValidOffsets(local)
        return when (candidates.size) {
            0 -> FTLLocalResolution.Nonexistent
            1 -> FTLLocalResolution.Unique(local.toInstant(candidates[0]))
            // Sorting puts the earlier instant first in the ambiguous result.
            2 -> candidates.map { local.toInstant(it) }.sorted().let { FTLLocalResolution.Ambiguous(it[0], it[1]) }
            else -> FTLLocalResolution.InvalidInput // More than two valid offsets is treated as invalid.
        }
    }
    /**
     * Returns null when the zone identifier cannot be parsed.
     */
    fun local(instant: Instant, timeZoneIdentifier: String): LocalDateTime? =
        runCatching { ZoneId.of(timeZoneIdentifier) }.getOrNull()?.let { LocalDateTime.ofInstant(instant, it) }
}
