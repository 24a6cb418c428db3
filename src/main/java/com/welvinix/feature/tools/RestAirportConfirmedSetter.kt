/*
 * Sets the rest airport confirmation to true only if requested and an airport with a non-null time
 * zone identifier is present; otherwise it stays false.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import com.welvinix.core.model.AirportIdentity

internal class RestAirportConfirmedSetter(
    private val restAirport: AirportIdentity?,
    private val restAirportConfirmed: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        restAirportConfirmed.value = value && restAirport?.timeZoneIdentifier != null
    }
}
