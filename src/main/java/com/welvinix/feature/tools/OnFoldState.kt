/*
 * Returns a fresh observable string state that begins empty, and each caller receives its own.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object OnFoldState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
