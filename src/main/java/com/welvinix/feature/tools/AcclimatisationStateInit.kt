/*
 * Supplies a new Compose string state, starting empty, each time it is invoked.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AcclimatisationStateInit : () -> MutableState<String> {
override fun invoke(): MutableState<String> = mutableStateOf("")
}
