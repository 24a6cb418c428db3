/*
 * A function object whose every call builds an independent MutableState<String> set to an empty
 * string.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object FollowingRestTextState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
