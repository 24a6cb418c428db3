package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Creates the initial, empty state for the user's "suitable location" choice. */
object SuitableLocationState : () -> MutableState<String> {
    /**
     * Each call returns a new, independent state starting empty, so holders sharing one choice
     * must share one instance.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
