/*
 * Draws the pre-duty group header as a glyph followed by the localized group name. The glyph is
 * chosen from the open flag; because the label reads that state, it recomposes when a toggle such
 * as PreDutyGroupToggle flips the same flag.
 */
package com.welvinix.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class PreDutyGroupLabel(
    private val preDutyOpenDelegate: MutableState<Boolean>,
) : @Composable() (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // When the group is open the text starts with "⌄", and when it is closed it starts with
        // "›". In both cases a single space separates the glyph from the name.
        Text(
            "${
                if (preDutyOpenDelegate.value) {
                    "⌄"
                } else {
                    "›"
                }
            } ${
                stringResource(
                    R.string.ftl_preduty_group,
                )
            }",
        )
    }
}
