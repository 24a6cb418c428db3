/*
 * Draws one fatigue choice inside a row; its string value is compared with the shared selection
 * state, and its label is a string resource id.
 */
package com.welvinix.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class DiscretionFatigueOption(
    private val value: String,
    private val label: Int,
    private val discretionFatigue: MutableState<String>
) {
    /**
     * Reading the state here makes the row recompose when the selection changes.
     */
    @Composable operator fun RowScope.invoke() {
        // The selected option is prefixed with a check mark
        Text((if (discretionFatigue.value == value) "✓ " else "") + stringResource(label))
    }
}
