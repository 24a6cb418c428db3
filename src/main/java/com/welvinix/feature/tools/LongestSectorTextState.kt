/*
 * A function object that creates an independent MutableState<String> with an empty starting value
 * on each call.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object LongestSectorTextState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
