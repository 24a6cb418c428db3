/*
 * Draws one cumulative-window choice inside a row, comparing the shared selected-name state with
 * this window's name to decide whether it is shown as selected.
 */
package com.welvinix.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.welvinix.core.domain.tools.FTLCumulativeWindow

internal class CumulativeWindowOption(
    private val window: FTLCumulativeWindow,
    private val cumulativeWindowName: MutableState<String>
) {
    /**
     * Reading the state during composition makes the row recompose when another window becomes
     * selected.
     */
    @Composable operator fun RowScope.invoke() {
        // The selected window is prefixed with a check mark
        Text((if (cumulativeWindowName.value == window.name) "✓ " else "") + stringResource(cumulativeWindowLabel(window)))
    }
}
