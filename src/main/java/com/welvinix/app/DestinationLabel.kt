/*
 * Draws a destination's title, resolved from its string resource, as text capped at one line for
 * navigation bar labels.
 */
package com.welvinix.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class DestinationLabel(private val destination: ShellDestination) {
    @Composable
    operator fun invoke() {
        Text(text = stringResource(destination.title), maxLines = 1)
    }
}
