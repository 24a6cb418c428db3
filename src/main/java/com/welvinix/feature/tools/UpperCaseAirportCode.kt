/*
 * Stores the typed airport code in the given state. Upper-casing uses Locale.ROOT so the device
 * language can't change which letters result.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import java.util.Locale

internal class UpperCaseAirportCode(
    private val reportingAirportCode: MutableState<String>
) : (String) -> Unit {
override fun invoke(value: String) {
                reportingAirportCode.value = value.uppercase(Locale.ROOT)
            }
}
