/*
 * Callback that copies the chosen string into the alternating recovery choice state without
 * validating it.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

private class AlternatingRecoveryChoiceSetter(
    private val alternatingRecoveryChoice: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        alternatingRecoveryChoice.value = value
    }
}
