/*
 * Wraps the selected-events content in a full-width Card so it can be emitted as one item of a
 * lazy list. The event list and both callbacks are passed through unchanged.
 */
package com.welvinix.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.welvinix.core.domain.calendar.CalendarEvent

@Suppress("FunctionName")
class SelectedEventsCardItem(
    private val selectedEvents: List<CalendarEvent>,
    private val onClearHistorySelection: () -> Unit,
    private val onEditEvent: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        Card(modifier = Modifier.fillMaxWidth()) {
            // Rendering and callback handling are delegated entirely; this wrapper adds only the
            // card frame.
            SelectedEventsCardContent(selectedEvents, onClearHistorySelection, onEditEvent)
        }
    }
}
