package com.welvinix.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import com.welvinix.core.data.local.CalendarHistoryEntity
import com.welvinix.core.domain.calendar.CalendarEvent
import java.time.LocalDate

/**
 * Adds list items in a fixed order: header, optional selection, period controls, a fixed item, an
 * optional empty item, then history rows.
 */
private class CalendarMaintenanceScreenLazyContent(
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
        scope.item(content = composableLambdaInstance(
            1351915523, true,
            CalendarMaintenanceScreenHeaderItem(onClose)
        ))
        // The selection item appears only while some record IDs are selected, but it renders
        // selectedEvents, not the IDs.
        if (selectedRecordIDs.isNotEmpty()) {
            scope.item(content = composableLambdaInstance(
                738417096, true,
                CalendarMaintenanceScreenSelectionItem(
                    selectedEvents,
                    onClearHistorySelection,
                    onEditEvent
                )
            ))
        }
        // The period item receives the MutableState holders, so it can change period, anchor and
        // confirmation directly.
        scope.item(content = composableLambdaInstance(
            2084330092, true,
            CalendarMaintenanceScreenPeriodItem(
                busy = busy,
                periodState = periodState,
                range = range,
                anchorState = anchorState,
                confirmState = confirmState
            )
        ))
        scope.item(content = `ComposableSingletons$CalendarMaintenanceScreenKt`.lambda_9)
        // The empty-history item is added in place of rows. The items call below still runs, with
        // zero rows.
        if (history.isEmpty()) {
            scope.item(content = `ComposableSingletons$CalendarMaintenanceScreenKt`.lambda_10)
        }
        // One row per history entry, keyed and typed per entry.
        val items = history
        // Keys and content types are computed from the entry at each index, so two history entries
        // must never map to the same key. Compose rejects duplicate keys in one list. With empty
        // history, count is 0 and no rows are added.
        scope.items(
            count = items.size,
            key = CalendarHistoryKeyFunction(CalendarHistoryKey, items),
            contentType = CalendarHistoryContentTypeFunction(CalendarHistoryContentType, items),
            itemContent = composableLambdaInstance(
                -632812321,
                true,
                CalendarHistoryItem(items, onSelectHistory)
            )
        )
    }
}
