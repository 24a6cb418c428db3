/*
 * Each call produces a separate Compose string state rather than a shared one.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object EstimatedBlockMinutesState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
