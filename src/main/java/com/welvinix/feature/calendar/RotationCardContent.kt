package com.welvinix.feature.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.domain.calendar.CalendarRotation
import java.time.ZoneId

/**
 * A rotation's destinations and dates, then one line per flight.
 */
@Composable
internal fun RotationCardContent(
    rotation: CalendarRotation,
    professional: Boolean,
    onEventSelected: (CalendarEvent) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("${stringResource(R.string.calendar_rotation)} · ${rotation.title}", style = MaterialTheme.typography.titleMedium)
        Text("${rotation.startDate} – ${rotation.endDateInclusive}", style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.calendar_flights_count, rotation.flights.size))
        rotation.flights.forEach { flight ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                val line = listOfNotNull(
                    flight.startDate.toString(),
                    flight.code?.takeIf(String::isNotBlank) ?: flight.title,
                    listOfNotNull(flight.originIATA, flight.destinationIATA).takeIf { it.size == 2 }?.joinToString("–"),
                    flight.startInstant?.let { clockRange(it, flight.endInstant, ZoneId.systemDefault()) },
                ).joinToString(" · ")
                Text(line, modifier = Modifier.weight(1f))
                if (professional) {
                    TextButton(onClick = AgendaEventCardSelectAction(onEventSelected, flight)) {
                        AgendaEventCardActionLabel(R.string.calendar_edit_activity)(this)
                    }
                }
            }
        }
    }
}
