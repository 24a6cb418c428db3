/*
 * Each call builds a fresh observable string state; holders of earlier results are unaffected.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AlternatingRecoveryChoiceState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
