/*
 * Writes the given boolean straight into the shared roster-values confirmation flag, with no
 * further condition.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class RosterValuesConfirmedChange(
    private val rosterValuesConfirmedDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        rosterValuesConfirmedDelegate.value = it
    }
}
