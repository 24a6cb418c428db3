/*
 * Fills a lazy list with one agenda card per event, each followed by a 9 dp gap. The professional
 * flag and selection callback go unchanged to every card.
 */
package com.welvinix.feature.calendar

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welvinix.core.domain.calendar.CalendarEvent

internal class AgendaListContent(
    private val events: List<CalendarEvent>,
    private val professional: Boolean,
    private val onEventSelected: (CalendarEvent) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        with(lazyColumn) {
            // Items are keyed by event id, so ids must be unique within the list, because Compose
            // rejects duplicate keys at runtime.
            items(
                items = events,
                key = { it.id },
            ) { event ->
                AgendaEventCard(
                    event = event,
                    professional = professional,
                    onEventSelected = onEventSelected,
                )
                Spacer(Modifier.height(9.dp))
            }
        }
    }
}
