/*
 * Invoking the object builds a fresh string state, initially empty, that Compose can observe.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object LateEarlyChoiceState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
