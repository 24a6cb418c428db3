/*
 * Draws one crew group option's text inside a row, with a leading check mark when the shared crew
 * group state equals this option's value.
 */
package com.welvinix.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class CrewGroupOptionLabel(
    private val value: String,
    private val label: Int,
    private val crewGroup: MutableState<String>
) {
    @Composable
    fun RowScope.invoke() {
        Text(
            (if (crewGroup.value == value) "\u2713 " else "") + stringResource(label)
        )
    }
}
