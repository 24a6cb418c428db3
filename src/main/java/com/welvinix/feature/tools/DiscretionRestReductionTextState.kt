package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * A new text state starting as an empty string per call; nothing is reused.
 */
private object DiscretionRestReductionTextState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
