/*
 * Draws a destination's icon with no content description; NavigationItems pairs it with
 * DestinationLabel for the text.
 */
package com.welvinix.app

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class DestinationIcon(private val destination: ShellDestination) {
    @Composable
    operator fun invoke() {
        Icon(imageVector = destination.icon, contentDescription = null)
    }
}
