/*
 * Builds and returns a new observable string state whenever this function object is invoked.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DisruptiveRecoveryChoiceState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
