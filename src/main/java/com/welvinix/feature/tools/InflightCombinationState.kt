/*
 * Each call creates a separate mutable string state whose starting value is "unknown".
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object InflightCombinationState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("unknown")
}
