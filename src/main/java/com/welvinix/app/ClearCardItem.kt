/*
 * Composable card for clearing a calendar period, with a title, a segmented row for choosing the
 * period, back and forward buttons around the current date range, and a clear button. All state
 * lives in caller-owned MutableState holders (period, anchor, confirm), which the card passes to
 * small action objects. The range arrives as a ready pair and is only displayed.
 */
package com.welvinix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * busy disables only the clear button; the period choice and the arrow buttons stay usable while
 * it is true.
 */
internal class ClearCardItem(
    private val busy: Boolean,
    private val period: MutableState<ClearPeriod>,
    private val range: Pair<java.time.LocalDate, java.time.LocalDate>,
    private val anchor: MutableState<java.time.LocalDate>,
    private val confirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.calendar_clear_title), style = MaterialTheme.typography.titleLarge)
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    // The segmented buttons share the same period state that the arrow actions
                    // below are given.
                    with(ClearPeriodSegmentedButtons(period)) { Content() }
                }
                // Previous period, shown date range, next period
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // The back and forward actions get both period and anchor, but range is a
                    // plain value here, so the caller must rebuild it from that state for the
                    // label to change.
                    IconButton(onClick = MovePeriodBackAction(period, anchor)) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = stringResource(R.string.calendar_clear_prev))
                    }
                    // LocalDate.toString prints ISO yyyy-MM-dd, so the label reads as the first
                    // and second dates joined by an en dash.
                    Text("${range.first} – ${range.second}", modifier = Modifier.padding(top = 12.dp))
                    IconButton(onClick = MovePeriodForwardAction(period, anchor)) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = stringResource(R.string.calendar_clear_next))
                    }
                }
                // A press only goes through ShowConfirmAction on the confirm state, and nothing is
                // cleared directly from this card.
                Button(
                    onClick = ShowConfirmAction(confirm),
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.calendar_clear_action)) }
            }
        }
    }
}
