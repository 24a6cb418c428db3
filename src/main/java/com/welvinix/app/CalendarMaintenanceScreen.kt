/*
 * Shows a calendar maintenance screen where events in a chosen week or month can be cleared and
 * past import or clear history entries are listed. The screen keeps the period, anchor date and
 * confirmation flag in remembered state and derives an inclusive date range from the first two. A
 * confirmation dialog sends that range to onClear. The state holders and callbacks go to
 * CalendarMaintenanceScreenLazyContent, whose result builds the list rows. HistoryCard draws one
 * history entry with a change count and a localized timestamp.
 */
package com.welvinix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welvinix.core.data.local.CalendarHistoryEntity
import com.welvinix.core.domain.calendar.CalendarEvent
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@Composable
fun CalendarMaintenanceScreen(
    history: List<CalendarHistoryEntity>,
    busy: Boolean,
    events: List<CalendarEvent>,
    selectedRecordIDs: Set<String>,
    onClear: (LocalDate, LocalDate) -> Unit,
    onSelectHistory: (CalendarHistoryEntity) -> Unit,
    onEditEvent: (String) -> Unit,
    onClearHistorySelection: () -> Unit,
    onClose: () -> Unit
) {
    // These are kept as MutableState holders rather than plain delegated values so the same
    // holders can be handed to the lazy content below, while the delegated locals read them here.
    val periodState = remember { mutableStateOf(ClearPeriod.WEEK) }
    val anchorState = remember { mutableStateOf(LocalDate.now()) }
    val confirmState = remember { mutableStateOf(false) }
    val period by periodState
    val date by anchorState
    var confirm by confirmState
    // The range is inclusive at both ends. For WEEK, a Wednesday anchor moves back two days to
    // Monday and ends at Monday plus 6, which is Sunday. Any other period uses the anchor's whole
    // month, so a 30-day month gives day 1 through day 30.
    val range = when (period) {
        ClearPeriod.WEEK -> date.with(DayOfWeek.MONDAY).let { it to it.plusDays(6) }
        else -> YearMonth.from(date).let { it.atDay(1) to it.atEndOfMonth() }
    }
    // The dialog exists only while confirm is true. Confirming calls onClear with the range from
    // the current recomposition and then lowers the flag. Dismissing or cancelling only lowers it.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = { Button(onClick = { onClear(range.first, range.second); confirm = false }) { Text(stringResource(R.string.calendar_clear_confirm)) } },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.calendar_clear_title)) },
            text = { Text(stringResource(R.string.calendar_clear_confirm_body, range.first, range.second)) }
        )
    }
    // Selected ids with no matching event are dropped, and the order follows events, not the set.
    val selectedEvents = events.filter { it.id in selectedRecordIDs }
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 18.dp),
        contentPadding = PaddingValues(vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The call returns a function that is then applied to this LazyListScope. Its arguments
        // are positional, so their order must match the function's parameters.
        CalendarMaintenanceScreenLazyContent(
            selectedRecordIDs,
            history,
            onClose,
            selectedEvents,
            onClearHistorySelection,
            onEditEvent,
            busy,
            periodState,
            range,
            anchorState,
            confirmState,
            onSelectHistory
        )(this)
    }
}

@Composable
internal fun HistoryCard(entity: CalendarHistoryEntity, onClick: () -> Unit) {
    // Takes the digits of the first "changed" field with a regex instead of parsing the JSON. If
    // there is no match, changes is null and its text line is skipped.
    val changes = Regex("\"changed\"\\s*:\\s*(\\d+)").find(entity.summaryJson)?.groupValues?.getOrNull(1)
    // Expects an ISO-8601 instant and shows it in the device zone with a medium date and short
    // time. If parsing fails, the raw string is shown.
    val createdAt = runCatching {
        Instant.parse(entity.createdAt)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT))
    }.getOrDefault(entity.createdAt)
    // The card is disabled when provenanceID is null, so onClick cannot fire for such entries.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = entity.provenanceID != null) {
        Row(Modifier.fillMaxWidth().padding(16.dp)) {
            Icon(Icons.Outlined.History, null, tint = MaterialTheme.colorScheme.primary)
            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                Text(entity.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Only the kind "calendar-clear" shows the deleted label. Every other kind shows
                // the imported label.
                Text(stringResource(if (entity.kind == "calendar-clear") R.string.calendar_history_deleted else R.string.calendar_history_imported))
                changes?.let { Text(stringResource(R.string.calendar_history_changes, it), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                Text(createdAt, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
