/*
 * Draws one row of the event list by index: a localized start date header, then that event's
 * agenda card, then an 11 dp gap. The list, professional flag and selection callback are fixed at
 * construction. The lazy list must pass indexes from this same list.
 */
package com.welvinix.feature.calendar

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welvinix.core.domain.calendar.CalendarEvent

import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

internal class EventListItemContent(
    private val items: List<CalendarEvent>,
    private val professional: Boolean,
    private val onEventSelected: (CalendarEvent) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list, so it must lie within items or this lookup throws.
        val event = items[index]
        // The formatter is rebuilt on each composition and gets its locale only through withLocale
        // below.
        val formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        // Reading LocalConfiguration makes the header recompose when the configuration, including
        // its locale list, changes.
        val configuration = LocalConfiguration.current
        // Start date header, formatted for the device's primary locale
        Text(
            text = event.startDate.format(formatter.withLocale(configuration.locales[0])),
            modifier = Modifier.padding(start = 4.dp, bottom = 5.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
        )
        AgendaEventCard(
            event = event,
            professional = professional,
            onEventSelected = onEventSelected,
        )
        Spacer(Modifier.height(11.dp))
    }
}
