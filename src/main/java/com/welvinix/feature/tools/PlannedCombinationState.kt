/*
 * Returns a new mutable string state set to "unknown" every time it is invoked.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PlannedCombinationState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("unknown")
}
