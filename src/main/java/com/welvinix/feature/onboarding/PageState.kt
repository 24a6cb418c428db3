/*
 * Each call creates a fresh, unboxed Compose integer state that starts at zero.
 */
package com.welvinix.feature.onboarding

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object PageState : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
