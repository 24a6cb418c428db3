/*
 * Text-change callback that hands each new string to setSettingsQuery for the shared query state.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal class SettingsQueryChange(
    private val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setSettingsQuery(query, it)
    }
}
