/*
 * Callback that closes the roster menu by setting the shared open flag to false.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class CloseRosterMenuAction(
    private val rosterMenuOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        rosterMenuOpen.value = false
    }
}
