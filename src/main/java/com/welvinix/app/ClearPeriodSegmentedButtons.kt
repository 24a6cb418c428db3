/*
 * Draws one segmented button per ClearPeriod entry inside a single-choice row. It reads the shared
 * period state to mark the selected button and writes to that state on click through
 * SelectClearPeriodAction.
 */
package com.welvinix.app

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Suppress("FunctionName")
class ClearPeriodSegmentedButtons(private val periodState: MutableState<ClearPeriod>) {
    @Composable
    fun SingleChoiceSegmentedButtonRowScope.Content() {
        ClearPeriod.entries.forEachIndexed { index, period ->
            val selected = periodState.value == period
            // Keyed on period, so the click handler is kept across recompositions instead of being
            // rebuilt each time.
            val onClick = remember(period) { SelectClearPeriodAction(period, periodState) }
            SegmentedButton(
                selected = selected,
                onClick = onClick,
                shape = SegmentedButtonDefaults.itemShape(index, ClearPeriod.entries.size),
                label = { ClearPeriodLabel(period).Content() },
            )
        }
    }
}
