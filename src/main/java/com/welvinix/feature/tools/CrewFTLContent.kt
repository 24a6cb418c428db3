package com.welvinix.feature.tools

import com.welvinix.core.domain.tools.CrewFTLClock
import com.welvinix.core.domain.tools.FTLLocalResolution
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The UTC zone lets this format an Instant directly; parsing into LocalDateTime ignores it.
 */
internal val utcFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC)

internal fun parseUTC(value: String): Instant? = runCatching {
    LocalDateTime.parse(value.trim(), utcFormat).toInstant(ZoneOffset.UTC)
}.getOrNull()

internal fun localResolution(value: String, zone: String?): FTLLocalResolution? {
    if (zone.isNullOrBlank()) return null
    // The text is read as wall-clock time in the zone, not as UTC.
    val local = runCatching { LocalDateTime.parse(value.trim(), utcFormat) }.getOrNull()
        ?: return null
    return CrewFTLClock.resolve(local, zone)
}

/**
 * A local time that falls in an overlap needs fold "earlier" or "later"; without one, or for any
 * non-unique result, this gives null.
 */
internal fun parseFTLInput(value: String, local: Boolean, zone: String?, fold: String?): Instant? = when {
    !local -> parseUTC(value)
    else -> when (val resolution = localResolution(value, zone)) {
        is FTLLocalResolution.Unique -> resolution.instant
        is FTLLocalResolution.Ambiguous -> when (fold) {
            "earlier" -> resolution.earlier
            "later" -> resolution.later
            else -> null
        }
        else -> null
    }
}

internal fun convertFTLClockText(
    value: String,
    fromLocal: Boolean,
    toLocal: Boolean,
    zone: String?,
    fold: String?,
): String {
    if (value.isBlank()) return value
    // Blank input is returned unchanged, but unparseable or unresolvable input becomes "".
    val instant = parseFTLInput(value, fromLocal, zone, fold) ?: return ""
    return if (!toLocal) {
        utcFormat.format(instant)
    } else {
        val z = zone ?: return ""
        val id = runCatching { ZoneId.of(z) }.getOrNull() ?: return ""
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(instant.atZone(id))
    }
}

internal fun foldForFTLInstant(instant: Instant?, zone: String?): String {
    if (instant == null || zone == null) return ""
    val id = runCatching { ZoneId.of(zone) }.getOrNull() ?: return ""
    val text = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(instant.atZone(id))
    // Only an overlapping local time yields a fold. An instant equal to the earlier offset is
    // "earlier", and any other instant is "later".
    return when (val res = localResolution(text, zone)) {
        is FTLLocalResolution.Ambiguous -> if (instant == res.earlier) "earlier" else "later"
        else -> ""
    }
}

// Maps "yes"/"no" to a confirmed choice; anything else means no choice made yet.
private fun confirmedChoice(value: String?): Boolean? = when (value) {
    "yes" -> true
    "no" -> false
    else -> null
}
