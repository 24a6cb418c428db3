/*
 * Renders one lazy list item by looking up the rotation at the index the list passes and wrapping
 * RotationCardContent in a full-width card with 20 dp rounded corners. The index comes from
 * CalendarScreenRotationList, which builds this with the same list, so it stays within range.
 */
package com.welvinix.feature.calendar

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.domain.calendar.CalendarRotation

internal class CalendarScreenRotationListItemContent(
    private val items: List<CalendarRotation>,
    private val professional: Boolean,
    private val onEventSelected: (CalendarEvent) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rotation = items[index]
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
            RotationCardContent(rotation, professional, onEventSelected)
        }
        // The spacer follows every card, including the last, which leaves a 12 dp gap below each
        // one.
        Spacer(Modifier.height(12.dp))
    }
}
