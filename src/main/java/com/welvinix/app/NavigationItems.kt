/*
 * Builds one navigation bar item per destination, in list order, inside the caller's RowScope.
 * Clicking an item writes that destination's id into the shared selectedId through
 * SelectDestinationAction, and the bar redraws with the new selection.
 */
package com.welvinix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NavigationItems(
    private val destinations: List<ShellDestination>,
    private val selectedId: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        destinations.forEach { destination ->
            val selected = selectedId.value == destination.id
            scope.NavigationBarItem(
                selected = selected,
                onClick = SelectDestinationAction(destination, selectedId),
                icon = { DestinationIcon(destination)() },
                label = { DestinationLabel(destination)() },
            )
        }
    }
}
