/*
 * Each invocation returns a separate mutable Compose string state whose value starts empty.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object FirstNoticeTextState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
