/*
 * Boolean callback that writes each received value into the shared no-exclusions state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetDiscretionNoExclusions(private val discretionNoExclusions: MutableState<Boolean>): (Boolean) -> Unit {
    override fun invoke(it: Boolean) { discretionNoExclusions.value = it }
}
