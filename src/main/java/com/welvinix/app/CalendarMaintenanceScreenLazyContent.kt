/*
 * Builds the calendar maintenance screen as a lazy list. An instance is passed wherever a
 * LazyListScope builder is expected, and invoking it appends, in order: a header, a card for the
 * selected import's events (only while records are selected), the clearing card, and a titled
 * history section with one row per entry. The clearing card receives the caller's MutableState
 * holders directly, so period, anchor and confirm changes it makes are written back to the caller.
 */
package com.welvinix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welvinix.core.data.local.CalendarHistoryEntity
import com.welvinix.core.domain.calendar.CalendarEvent
import java.time.LocalDate

/**
 * Holds every input the list needs. Each invoke reads these captured values and rebuilds the items
 * from them.
 */
internal class CalendarMaintenanceScreenLazyContent(
    private val selectedRecordIDs: Set<String>,
    private val history: List<CalendarHistoryEntity>,
    private val onClose: () -> Unit,
    private val selectedEvents: List<CalendarEvent>,
    private val onClearHistorySelection: () -> Unit,
    private val onEditEvent: (String) -> Unit,
    private val busy: Boolean,
    private val periodState: MutableState<ClearPeriod>,
    private val range: Pair<LocalDate, LocalDate>,
    private val anchorState: MutableState<LocalDate>,
    private val confirmState: MutableState<Boolean>,
    private val onSelectHistory: (CalendarHistoryEntity) -> Unit
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        scope.item { MaintenanceHeader(onClose) }
        // The card is gated on selectedRecordIDs, not selectedEvents. With IDs selected but no
        // events, it still shows its heading and close button.
        if (selectedRecordIDs.isNotEmpty()) {
            scope.item {
                with(SelectedEventsCardItem(selectedEvents, onClearHistorySelection, onEditEvent)) { Content() }
            }
        }
        scope.item {
            ClearCardItem(
                busy = busy,
                period = periodState,
                range = range,
                anchor = anchorState,
                confirm = confirmState
            )(this)
        }
        scope.item {
            Text(stringResource(R.string.calendar_history_title), style = MaterialTheme.typography.titleLarge)
        }
        // The empty message is an extra item. The items call below still runs with a count of zero
        // and adds nothing.
        if (history.isEmpty()) {
            scope.item { Text(stringResource(R.string.calendar_history_empty)) }
        }
        // One row per history entry, keyed and typed per entry.
        val items = history
        // historyID must be unique across history, since the lazy list rejects duplicate keys.
        // Stable keys keep each row's state with its entry when the list changes. The null
        // contentType gives every row the same type.
        scope.items(
            count = items.size,
            key = { index -> items[index].historyID },
            contentType = { null },
            itemContent = { index -> HistoryItemContent(items, onSelectHistory)(this, index) }
        )
    }
}

@Composable
private fun MaintenanceHeader(onClose: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = onClose) { Text(stringResource(R.string.close)) }
        Text(stringResource(R.string.calendar_maintenance_title), style = MaterialTheme.typography.headlineSmall)
    }
}

/**
 * The live activities of the selected import; each opens for editing.
 */
@Composable
internal fun SelectedEventsCardContent(
    selectedEvents: List<CalendarEvent>,
    onClearHistorySelection: () -> Unit,
    onEditEvent: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.calendar_history_activities), style = MaterialTheme.typography.titleMedium)
        // Each event becomes one button labelled with its start date and title joined by a middle
        // dot. Clicking it passes only the event's id.
        selectedEvents.forEach { event ->
            TextButton(onClick = { onEditEvent(event.id) }) { Text("${event.startDate} · ${event.title}") }
        }
        // Closing here calls onClearHistorySelection, which is separate from the header's onClose.
        TextButton(onClick = onClearHistorySelection) { Text(stringResource(R.string.close)) }
    }
}
