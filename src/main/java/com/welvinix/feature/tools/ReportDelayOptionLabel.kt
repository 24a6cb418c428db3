/*
 * Draws one report delay option's text inside a row, with a leading check mark only while the
 * shared delay state equals this option's value.
 */
package com.welvinix.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class ReportDelayOptionLabel(
    private val value: String,
    private val label: Int,
    private val reportDelayState: MutableState<String>
) {
    @Composable
    fun RowScope.invoke() {
        Text(
            (if (reportDelayState.value == value) "\u2713 " else "") + stringResource(label)
        )
    }
}
