/*
 * Sets the next report airport confirmation to true only when true is requested and an airport
 * with a non-null time zone identifier was given; otherwise the flag becomes false.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import com.welvinix.core.model.AirportIdentity

internal class NextReportAirportConfirmedSetter(
    private val nextReportAirport: AirportIdentity?,
    private val nextReportAirportConfirmed: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        nextReportAirportConfirmed.value = value && nextReportAirport?.timeZoneIdentifier != null
    }
}
