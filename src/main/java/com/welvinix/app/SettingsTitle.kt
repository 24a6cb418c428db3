/*
 * Bold top bar title that shows the settings string while settingsOpen is true and otherwise the
 * selected destination's title. Opening settings therefore replaces the title without changing
 * which destination is selected.
 */
package com.welvinix.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

internal class SettingsTitle(
    private val selected: ShellDestination,
    private val settingsOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = stringResource(if (settingsOpen.value) R.string.settings else selected.title),
            fontWeight = FontWeight.Bold,
        )
    }
}
