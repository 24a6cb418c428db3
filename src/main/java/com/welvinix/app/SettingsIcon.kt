/*
 * Draws the settings button icon, which follows the shared settingsOpen flag: an account-circle
 * glyph while settings are open, and the gear otherwise. Because the flag is read during
 * composition, the icon redraws whenever it toggles, while the content description stays the
 * settings string.
 */
package com.welvinix.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class SettingsIcon(
    private val settingsOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (settingsOpen.value) Icons.Outlined.AccountCircle else Icons.Outlined.Settings,
            contentDescription = stringResource(R.string.settings),
        )
    }
}
