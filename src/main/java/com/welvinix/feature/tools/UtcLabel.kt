/*
 * Shows the UTC option label in a row, with a check mark in front whenever local time input is
 * off.
 */
package com.welvinix.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.UtcLabel(
    useLocalTimeInput: MutableState<Boolean>
) {
    Text((if (!useLocalTimeInput.value) "\u2713 " else "") + "UTC (Z)")
}
