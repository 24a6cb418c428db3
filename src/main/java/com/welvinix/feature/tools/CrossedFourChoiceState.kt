/*
 * Each invocation hands back a new, independent Compose string state for its caller.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CrossedFourChoiceState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
