/*
 * Returns a newly created observable string state per invocation, never a shared instance.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DiscretionFatigueState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
