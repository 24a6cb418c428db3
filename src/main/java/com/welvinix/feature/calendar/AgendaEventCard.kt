/*
 * Renders one calendar event as a card. It shows the title, a code when the code adds something,
 * and a time block that takes one of three forms. The time block gives local and UTC ranges for an
 * event with instants, the event's own clocks and zone label for an event without them, or an
 * all-day label when neither exists. Route and location follow. Report time, role, aircraft,
 * registration, crew, remarks and an edit button appear only for professionals. clockRange, also
 * used by the month grid, formats instants as HH:mm ranges.
 */
package com.welvinix.feature.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welvinix.core.domain.calendar.CalendarEvent
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * One activity with its times, route and, for professionals, the crew details and an edit button.
 */
@Composable
internal fun AgendaEventCard(
    event: CalendarEvent,
    professional: Boolean,
    onEventSelected: (CalendarEvent) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Hidden when blank or identical to the title, so a card never shows the same text
            // twice.
            val code = event.code?.takeIf { it.isNotBlank() && it != event.title }
            Text(event.title, style = MaterialTheme.typography.titleMedium)
            code?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            // Instants take precedence; the local clocks are consulted only when startInstant is
            // null.
            val start = event.startInstant
            when {
                start != null -> {
                    val end = event.endInstant
                    // Example: 06:00Z to 08:30Z on a phone two hours ahead of UTC reads
                    // 08:00–10:30 here and 06:00–08:30 Z on the next line.
                    Text("${stringResource(R.string.calendar_local_time)}: ${clockRange(start, end, ZoneId.systemDefault())}")
                    Text("${stringResource(R.string.calendar_z_time)}: ${clockRange(start, end, ZoneOffset.UTC)} Z")
                }
                // Example: localStartClock "07:00", localEndClock null and zoneLabel "LT" give
                // "07:00 LT".
                event.localStartClock != null -> Text(
                    listOfNotNull(
                        listOfNotNull(event.localStartClock, event.localEndClock).joinToString("–"),
                        event.zoneLabel,
                    ).joinToString(" "),
                )
                else -> Text(stringResource(R.string.calendar_all_day))
            }
            val origin = event.originIATA
            val destination = event.destinationIATA
            // The route line needs both airports; a single one is not shown.
            if (!origin.isNullOrBlank() && !destination.isNullOrBlank()) Text("$origin–$destination")
            // Location is skipped when it just repeats the origin code.
            event.location?.takeIf { it.isNotBlank() && it != origin }?.let { Text(it) }
            if (professional) {
                event.reportInstant?.let {
                    // Report time is always shown in UTC with a Z suffix, never in the phone's
                    // zone.
                    Text("${stringResource(R.string.calendar_report)}: ${CLOCK.format(it.atZone(ZoneOffset.UTC))} Z")
                }
                event.role?.takeIf(String::isNotBlank)?.let { Text("${stringResource(R.string.calendar_role)}: $it") }
                event.aircraft?.takeIf(String::isNotBlank)?.let { Text("${stringResource(R.string.calendar_aircraft)}: $it") }
                event.registration?.takeIf(String::isNotBlank)?.let {
                    Text("${stringResource(R.string.calendar_registration)}: $it")
                }
                // Crew names join with ", ", and an empty list shows no line.
                if (event.crew.isNotEmpty()) Text("${stringResource(R.string.calendar_crew)}: ${event.crew.joinToString(", ")}")
                event.remarks?.takeIf(String::isNotBlank)?.let {
                    Text("${stringResource(R.string.calendar_remarks)}: $it", style = MaterialTheme.typography.bodySmall)
                }
                // Only professional cards get this button, which hands this event to
                // onEventSelected.
                TextButton(onClick = AgendaEventCardSelectAction(onEventSelected, event)) {
                    AgendaEventCardActionLabel(R.string.calendar_edit_activity)(this)
                }
            }
        }
    }
}

/**
 * 24-hour clock, so 14:05 never shows as 2:05.
 */
private val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * With end null only the start is printed, e.g. "06:00" in place of "06:00–08:30".
 */
internal fun clockRange(start: Instant, end: Instant?, zone: ZoneId): String =
    listOfNotNull(start, end).joinToString("–") { CLOCK.format(it.atZone(zone)) }
