/*
 * Resets the shared acclimatisation selection to an empty string each time it is invoked, so no
 * option stays selected.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class AcclimatisationClear(
    private val acclimatisationDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        acclimatisationDelegate.value = ""
    }
}
