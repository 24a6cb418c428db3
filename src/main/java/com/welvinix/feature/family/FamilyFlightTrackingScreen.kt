/*
 * Lists the flights that FamilyFlightTracking.available finds among the calendar events, grouped
 * under day headers, and opens a flight's tracking link in a browser only after the user confirms
 * in a dialog. The current instant and system zone are kept in state and refreshed each time the
 * screen resumes, and that refresh recomputes the flight list. The selected event id and a
 * browser-failure flag use rememberSaveable, so they survive recreation. The dialog appears only
 * while that id matches a flight in the current list. onOpenBrowser reports whether a browser
 * opened, and a false result leaves the dialog up and shows an error line.
 */
package com.welvinix.feature.family

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.domain.calendar.FamilyFlightTracking
import com.welvinix.core.domain.calendar.TrackableFlight
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@Composable
fun FamilyFlightTrackingScreen(
    events: List<CalendarEvent>,
    onOpenBrowser: (String) -> Boolean
) {
    // Held in state so the clock moves only on resume, not on every recomposition, which keeps the
    // remembered flight list stable between resumes.
    var now by remember { mutableStateOf(Instant.now()) }
    var homeZone by remember { mutableStateOf(ZoneId.systemDefault()) }

    // Refresh the clock and home zone each time the screen resumes.
    LifecycleResumeEffect(Unit) {
        now = Instant.now()
        homeZone = ZoneId.systemDefault()
        onPauseOrDispose { }
    }

    // Recomputed only when events, now or homeZone change, so a resume that picks up a new instant
    // or zone can add or drop flights.
    val flights = remember(events, now, homeZone) {
        FamilyFlightTracking.available(events, now, homeZone)
    }
    // A null id means no flight is selected and no dialog is shown.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    var failedToOpenBrowser by rememberSaveable { mutableStateOf(false) }
    // If a refresh drops the selected flight, this becomes null and the dialog disappears even
    // though selectedId keeps its old value.
    val selectedFlight = flights.firstOrNull { it.event.id == selectedId }
    // Day headers follow the first locale of the current configuration, while card times below use
    // a fixed day/month/year pattern in every locale.
    val dayFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(LocalConfiguration.current.locales[0])
    val timeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Text(
                text = stringResource(R.string.tracking_title),
                style = MaterialTheme.typography.headlineSmall
            )
        }
        // The error line sits above the list and stays until the user taps a card's open button or
        // a later open succeeds.
        if (failedToOpenBrowser) {
            item {
                Text(
                    text = stringResource(R.string.tracking_no_browser),
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
        if (flights.isEmpty()) {
            item {
                Text(stringResource(R.string.tracking_empty))
            }
        } else {
            // groupBy keeps the order in which days first appear, so headers follow the order
            // returned by available. LazyColumn needs unique keys, so each day and each event id
            // must appear only once.
            val flightsByDay = flights.groupBy { it.event.startDate }
            flightsByDay.forEach { (day, flights) ->
                item(key = "day:$day") { DayHeader(day, dayFormatter) }
                items(flights, key = { it.event.id }) { flight ->
                    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                text = stringResource(
                                    R.string.tracking_flight,
                                    flight.commercialNumber,
                                    flight.event.title
                                ),
                                style = MaterialTheme.typography.titleMedium
                            )
                            // Both times are converted to homeZone before formatting, and the
                            // departure and arrival zone ids are passed as separate format
                            // arguments.
                            Text(
                                text = stringResource(
                                    R.string.tracking_time,
                                    flight.scheduledDeparture.atZone(homeZone).format(timeFormatter),
                                    flight.departureTimeZone.id,
                                    flight.scheduledArrival.atZone(homeZone).format(timeFormatter),
                                    flight.arrivalTimeZone.id
                                )
                            )
                            // Null when there is no actual arrival, and the generic status string
                            // then fills the same slot in tracking_offline.
                            val actualArrivalText = flight.actualArrival?.let {
                                stringResource(R.string.tracking_actual_arrival, it.atZone(homeZone).format(timeFormatter))
                            }
                            Text(
                                text = stringResource(
                                    R.string.tracking_offline,
                                    actualArrivalText ?: stringResource(R.string.tracking_status)
                                )
                            )
                            // Clearing the failure flag first means an error from an earlier
                            // attempt is not shown while a new dialog is open.
                            TextButton(
                                onClick = {
                                    failedToOpenBrowser = false
                                    selectedId = flight.event.id
                                },
                                modifier = Modifier.minimumInteractiveComponentSize()
                                    .testTag("tracking-open-${flight.event.id}")
                            ) {
                                Text(stringResource(R.string.tracking_open))
                            }
                        }
                    }
                }
            }
        }
    }

    // The confirm button stores the inverse of onOpenBrowser's result as the failure flag. It
    // clears the selection only on success, so on failure the dialog stays open over the error
    // line.
    selectedFlight?.let { flight ->
        AlertDialog(
            onDismissRequest = { selectedId = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        failedToOpenBrowser = !onOpenBrowser(flight.trackingUrl)
                        if (!failedToOpenBrowser) selectedId = null
                    }
                ) { Text(stringResource(R.string.tracking_open)) }
            },
            dismissButton = {
                TextButton(onClick = { selectedId = null }) {
                    Text(stringResource(R.string.tracking_cancel))
                }
            },
            title = { Text(stringResource(R.string.tracking_external_title)) },
            text = { Text(stringResource(R.string.tracking_external_message, flight.commercialNumber)) }
        )
    }
}

/**
 * Renders one group's day with the locale-aware medium date formatter, in the primary colour,
 * above that day's flight cards.
 */
@Composable
private fun DayHeader(day: LocalDate, dayFormatter: DateTimeFormatter) {
    Text(
        text = day.format(dayFormatter),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary
    )
}
