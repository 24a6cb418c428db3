/*
 * Draws one second notice option's text inside a row, and a check mark comes before the label
 * while the shared second notice state matches this option's value.
 */
package com.welvinix.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class SecondNoticeOptionLabel(
    private val value: String,
    private val label: Int,
    private val secondNoticeState: MutableState<String>
) {
    @Composable
    fun RowScope.invoke() {
        Text(
            (if (secondNoticeState.value == value) "\u2713 " else "") + stringResource(label)
        )
    }
}
