/*
 * Returns a new Compose string state per call, keeping separate callers independent.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AtHomeChoiceState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
