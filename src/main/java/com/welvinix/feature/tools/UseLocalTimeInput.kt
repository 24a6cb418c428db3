package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Creates the initial state for the local-time input preference, off by default. */
object UseLocalTimeInput : () -> MutableState<Boolean> {
    /**
     * Each call returns a new, independent state starting false, so local-time input stays off
     * until set.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
