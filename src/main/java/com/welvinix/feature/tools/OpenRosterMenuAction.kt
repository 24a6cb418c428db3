/*
 * Callback that opens the roster menu by setting the shared open flag to true.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class OpenRosterMenuAction(
    private val rosterMenuOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        rosterMenuOpen.value = true
    }
}
