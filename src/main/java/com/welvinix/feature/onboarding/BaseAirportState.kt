/*
 * Each call creates a fresh Compose state that starts as an empty string.
 */
package com.welvinix.feature.onboarding

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object BaseAirportState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
