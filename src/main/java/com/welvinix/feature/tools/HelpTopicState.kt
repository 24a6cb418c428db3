/*
 * Produces a new observable string state, initially empty, whenever the object is invoked.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object HelpTopicState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
