/*
 * Fills the screen with a surface and centres an indeterminate progress spinner in it; it takes no
 * state and shows nothing else.
 */
package com.welvinix.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Shown while the device preferences load for the first time. */
@Composable
internal fun MiPrograLoadingScreen() {
    Surface(Modifier.fillMaxSize()) {
        // The Box also fills the screen, so Center puts the spinner in the middle of the whole
        // screen.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }
}
