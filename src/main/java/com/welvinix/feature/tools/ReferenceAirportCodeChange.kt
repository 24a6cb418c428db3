/*
 * Stores edited reference airport code text uppercased with Locale.ROOT, so the result does not
 * depend on the device language, and clears the confirmation flag on every edit.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import java.util.Locale

internal class ReferenceAirportCodeChange(
    private val referenceAirportCodeDelegate: MutableState<String>,
    private val referenceAirportConfirmedDelegate: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        referenceAirportCodeDelegate.value = it.uppercase(Locale.ROOT)
        referenceAirportConfirmedDelegate.value = false
    }
}
