/*
 * Emits the top bar's action buttons inside the caller's RowScope: an optional home button
 * followed by the settings toggle, which is always shown. All the state is shared MutableState
 * passed in by the caller, and each button's click handler is a small action object that writes to
 * that state.
 */
package com.welvinix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welvinix.core.domain.FeatureAccess
import com.welvinix.feature.tools.CrewTool

internal class TopBarActions(
    private val featureAccess: FeatureAccess,
    private val selected: ShellDestination,
    private val activeTool: MutableState<CrewTool?>,
    private val settingsOpen: MutableState<Boolean>,
    private val backupSettingsOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The home button appears only when crew tools are enabled, settings are closed and the
        // destination with id "calendar" is selected; clicking it sets the active tool to HOME.
        if (featureAccess.crewTools && !settingsOpen.value && selected.id == "calendar") {
            IconButton(
                onClick = ActiveToolHomeAction(activeTool),
                content = { Icon(imageVector = Icons.Outlined.Home, contentDescription = null) },
            )
        }
        IconButton(
            onClick = SettingsToggleAction(settingsOpen, backupSettingsOpen),
            content = { SettingsIcon(settingsOpen)() },
        )
    }
}
