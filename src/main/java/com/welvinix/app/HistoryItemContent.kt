/*
 * Renders one history row in a lazy list by drawing a HistoryCard and handing that entity to
 * onSelectHistory on click.
 */
package com.welvinix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.welvinix.core.data.local.CalendarHistoryEntity

internal class HistoryItemContent(
    private val items: List<CalendarHistoryEntity>,
    private val onSelectHistory: (CalendarHistoryEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or List.get throws.
        val item = items[index]
        HistoryCard(entity = item, onClick = { onSelectHistory(item) })
    }
}
