/*
 * Renders one planned rest option label from a string resource, prefixing a check mark when the
 * shared choice state equals this option's value, so only the matching option shows it.
 */
package com.welvinix.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

private class PlannedRestChoiceLabel(
    private val value: String,
    private val label: Int,
    private val plannedRestChoice: MutableState<String>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The currently selected choice is marked with a check mark
        Text((if (plannedRestChoice.value == value) "✓ " else "") + stringResource(label))
    }
}
