package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Creates the initial, empty state for the user's duty start/end day choice. */
object TwoLocalDaysChoice : () -> MutableState<String> {
    /**
     * Each call returns a new, independent state starting empty, so both-day views must share one
     * instance.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
