/*
 * Switches three clock text fields from airport-local time to UTC, and only when local input mode
 * is on. It first checks that each non-blank field parses as local time in its own airport's zone
 * with its fold value. If any field fails that check, it sets the warning flag and changes nothing
 * else. Otherwise it rewrites each field through convertFTLClockText, clears the folds and turns
 * the mode flag to UTC.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import com.welvinix.core.model.AirportIdentity

internal class LocalTimeToUtcConversion(
    private val reportingAirport: AirportIdentity?,
    private val lastOnAirport: AirportIdentity?,
    private val restAirport: AirportIdentity?,
    private val useLocalTimeInput: MutableState<Boolean>,
    private val reportText: MutableState<String>,
    private val reportFold: MutableState<String>,
    private val lastOnText: MutableState<String>,
    private val onFold: MutableState<String>,
    private val actualReleaseText: MutableState<String>,
    private val releaseFold: MutableState<String>,
    private val clockModeWarning: MutableState<Boolean>
) : () -> Unit {
override fun invoke() {
                if (useLocalTimeInput.value) {
                    // A blank field counts as valid, so an empty entry never blocks the switch. A
                    // null zone is handed to parseFTLInput unchanged.
                    val localClockInputsAreValid = listOf(
                        Triple(reportText.value, reportingAirport?.timeZoneIdentifier, reportFold.value),
                        Triple(lastOnText.value, lastOnAirport?.timeZoneIdentifier, onFold.value),
                        Triple(actualReleaseText.value, restAirport?.timeZoneIdentifier, releaseFold.value)
                    ).all { (value, zoneId, fold) ->
                        value.isBlank() || parseFTLInput(
                            value = value,
                            isLocalClock = true,
                            zoneId = zoneId,
                            fold = fold
                        ) != null
                    }

                    // All three fields are checked before any of them is written, so a failure
                    // can't leave some fields in UTC and others still local.
                    if (!localClockInputsAreValid) {
                        clockModeWarning.value = true
                        return
                    }

                    reportText.value = convertFTLClockText(
                        value = reportText.value,
                        fromLocalClock = true,
                        toLocalClock = false,
                        zoneId = reportingAirport?.timeZoneIdentifier,
                        fold = reportFold.value
                    )
                    lastOnText.value = convertFTLClockText(
                        value = lastOnText.value,
                        fromLocalClock = true,
                        toLocalClock = false,
                        zoneId = lastOnAirport?.timeZoneIdentifier,
                        fold = onFold.value
                    )
                    actualReleaseText.value = convertFTLClockText(
                        value = actualReleaseText.value,
                        fromLocalClock = true,
                        toLocalClock = false,
                        zoneId = restAirport?.timeZoneIdentifier,
                        fold = releaseFold.value
                    )
                    // Folds are reset once the text is UTC. UtcToLocalConversion sets them again
                    // from foldForFTLInstant when switching back.
                    reportFold.value = ""
                    onFold.value = ""
                    releaseFold.value = ""
                    useLocalTimeInput.value = false
                    // A successful switch clears any warning left by an earlier failed attempt.
                    clockModeWarning.value = false
                }
            }
}
