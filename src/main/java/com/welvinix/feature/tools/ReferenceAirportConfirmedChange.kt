/*
 * Stores true only when asked to confirm and the airport is non-null with a non-null time zone
 * identifier; every other case, including a null airport, stores false.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import com.welvinix.core.model.AirportIdentity

internal class ReferenceAirportConfirmedChange(
    private val referenceAirport: AirportIdentity?,
    private val referenceAirportConfirmedDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        referenceAirportConfirmedDelegate.value = it && referenceAirport?.timeZoneIdentifier != null
    }
}
