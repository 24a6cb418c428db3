/*
 * Stores the typed rest airport code in upper case and clears its confirmation, which forces a
 * fresh confirmation after any edit.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class RestAirportCodeSetter(
    private val restAirportCode: MutableState<String>,
    private val restAirportConfirmed: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        restAirportCode.value = value.uppercase()
        restAirportConfirmed.value = false
    }
}
