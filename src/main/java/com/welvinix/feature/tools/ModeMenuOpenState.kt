/*
 * Creates a new Compose Boolean state set to false on each invocation of the object.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ModeMenuOpenState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
