/*
 * A callable object that returns a newly allocated MutableState<Boolean>, set to false, on each
 * call.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object NoPrecedingReducedRestState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
