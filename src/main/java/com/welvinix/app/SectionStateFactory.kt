/*
 * Creates a fresh Compose integer state for the selected section, starting at index 0.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SectionStateFactory : () -> MutableState<Int> {
    override fun invoke(): MutableState<Int> = mutableStateOf(0)
}
