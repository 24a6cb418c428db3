/*
 * Renders one pre-duty option as its localized label and marks it when the shared selection equals
 * this option's value. Given the same value and state, PreDutyValueSelect writes the selection
 * that this text compares against.
 */
package com.welvinix.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class PreDutyOptionText(
    private val value: String,
    private val label: Int,
    private val preDutyDelegate: MutableState<String>,
) : @Composable() (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Unlike the acclimatisation option, the text shows the string resource label rather than
        // the value. The prefix is either "✓ " with its own trailing space or nothing at all.
        Text(
            "${
                if (preDutyDelegate.value == value) {
                    "✓ "
                } else {
                    ""
                }
            }${
                stringResource(
                    label,
                )
            }",
        )
    }
}
