/*
 * Each call gives a new string state preset to "FLIGHT_28_DAYS", independent of earlier calls.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CumulativeWindowNameState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("FLIGHT_28_DAYS")
}
