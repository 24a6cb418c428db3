/*
 * Builds a new mutable string state, starting empty, whenever this object is called.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object NextReportAirportCodeState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
