/*
 * Switches three clock text fields from UTC to each airport's local time, and does nothing if
 * local mode is already on. Each non-blank field must parse as UTC and have a known airport zone.
 * If any field fails, it sets the warning flag and leaves everything else alone. On success it
 * captures each field's instant, rewrites the text through convertFTLClockText, works out fold
 * values for the new local texts and turns on local mode.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import com.welvinix.core.model.AirportIdentity
import java.time.Instant

internal class UtcToLocalConversion(
    private val reportingAirport: AirportIdentity?,
    private val lastOnAirport: AirportIdentity?,
    private val restAirport: AirportIdentity?,
    private val useLocalTimeInput: MutableState<Boolean>,
    private val reportText: MutableState<String>,
    private val lastOnText: MutableState<String>,
    private val actualReleaseText: MutableState<String>,
    private val clockModeWarning: MutableState<Boolean>,
    private val reportFold: MutableState<String>,
    private val onFold: MutableState<String>,
    private val releaseFold: MutableState<String>
) : () -> Unit {
override fun invoke() {
                if (useLocalTimeInput.value) return

                // Unlike the local-to-UTC check, a null zone fails here even when the text parses,
                // since converting to local needs a zone. A blank field passes either way.
                val utcInputsAreValid = listOf(
                    reportText.value to reportingAirport?.timeZoneIdentifier,
                    lastOnText.value to lastOnAirport?.timeZoneIdentifier,
                    actualReleaseText.value to restAirport?.timeZoneIdentifier
                ).all { (value, zoneId) ->
                    value.isBlank() || (zoneId != null && parseUTC(value) != null)
                }

                if (!utcInputsAreValid) {
                    clockModeWarning.value = true
                    return
                }

                // The instants are read before the text fields are overwritten with local text
                // below. A blank field gives a null instant.
                val utcReportInstant: Instant? = parseUTC(reportText.value)
                val utcLastOnInstant: Instant? = parseUTC(lastOnText.value)
                val utcReleaseInstant: Instant? = parseUTC(actualReleaseText.value)

                // Each field passes its current fold, which the earlier switch to UTC left empty
                // unless it was changed elsewhere.
                reportText.value = convertFTLClockText(
                    value = reportText.value,
                    fromLocalClock = false,
                    toLocalClock = true,
                    zoneId = reportingAirport?.timeZoneIdentifier,
                    fold = reportFold.value
                )
                lastOnText.value = convertFTLClockText(
                    value = lastOnText.value,
                    fromLocalClock = false,
                    toLocalClock = true,
                    zoneId = lastOnAirport?.timeZoneIdentifier,
                    fold = onFold.value
                )
                actualReleaseText.value = convertFTLClockText(
                    value = actualReleaseText.value,
                    fromLocalClock = false,
                    toLocalClock = true,
                    zoneId = restAirport?.timeZoneIdentifier,
                    fold = releaseFold.value
                )
                // Folds are derived from the UTC instants captured above, paired with each
                // airport's zone, so they match the local texts just written.
                reportFold.value = foldForFTLInstant(utcReportInstant, reportingAirport?.timeZoneIdentifier)
                onFold.value = foldForFTLInstant(utcLastOnInstant, lastOnAirport?.timeZoneIdentifier)
                releaseFold.value = foldForFTLInstant(utcReleaseInstant, restAirport?.timeZoneIdentifier)
                useLocalTimeInput.value = true
                // A successful switch clears any warning from a previous failed attempt.
                clockModeWarning.value = false
            }
}
