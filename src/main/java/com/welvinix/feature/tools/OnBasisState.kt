/*
 * Each invocation creates a new Compose string state whose starting value is "planned".
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object OnBasisState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("planned")
}
