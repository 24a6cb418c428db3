/*
 * Draws one suitable location option's text inside a row, and the label gets a leading check mark
 * while the shared state equals this option's value.
 */
package com.welvinix.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class SuitableLocationOptionLabel(
    private val value: String,
    private val label: Int,
    private val suitableLocationState: MutableState<String>
) {
    @Composable
    fun RowScope.invoke() {
        Text(
            (if (suitableLocationState.value == value) "\u2713 " else "") + stringResource(label)
        )
    }
}
