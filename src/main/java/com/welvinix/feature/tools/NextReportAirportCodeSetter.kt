/*
 * Stores the typed next report airport code in upper case and resets its confirmation, so any
 * edited code must be confirmed again.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class NextReportAirportCodeSetter(
    private val nextReportAirportCode: MutableState<String>,
    private val nextReportAirportConfirmed: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        nextReportAirportCode.value = value.uppercase()
        nextReportAirportConfirmed.value = false
    }
}
