/*
 * Each invoke returns a fresh string state whose initial value is "basic".
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ModeState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("basic")
}
