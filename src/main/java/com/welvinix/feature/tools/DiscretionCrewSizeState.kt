/*
 * Each call makes a new Compose string state; nothing is stored in this object.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DiscretionCrewSizeState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
