/*
 * Creates a fresh string state preset to "pilot" each time this object is invoked.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CrewGroupState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("pilot")
}
