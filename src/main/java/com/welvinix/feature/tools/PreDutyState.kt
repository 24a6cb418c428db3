/*
 * Each invoke creates a new Compose string state whose initial value is "none".
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PreDutyState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("none")
}
