/*
 * Shows a screen that exports flight-crew pairings for one chosen month into a calendar on the
 * Android device. On first composition it checks read and write calendar permission and either
 * loads the writable calendars on the IO dispatcher or asks for the permissions. The events passed
 * in are filtered to those overlapping the shown month, and a calendar is picked from a dropdown.
 * The Export button opens a confirm dialog, and confirming runs exportMonth off the main thread
 * and shows the returned count in a card. The month and the chosen calendar id survive saved
 * state, but the calendar list is re-read by load each time.
 */
package com.welvinix.app

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.welvinix.core.domain.calendar.CalendarEvent
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One calendar row from the calendar provider; id is the provider row id, later written as
 * calendar_id, and name and account form the dropdown label.
 */
internal data class DeviceCalendar(val id: Long, val name: String, val account: String)

@Composable
internal fun DeviceCalendarExportScreen(
    events: List<CalendarEvent>,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * Holds the month as YearMonth.toString text so rememberSaveable can store it; it is parsed
     * back below and by the arrow buttons.
     */
    var month by rememberSaveable { mutableStateOf(YearMonth.now().toString()) }
    var calendars by remember { mutableStateOf<List<DeviceCalendar>>(emptyList()) }
    /**
     * The provider id of the chosen calendar; null disables Export and hides the confirm dialog.
     */
    var selectedCalendar by rememberSaveable { mutableStateOf<Long?>(null) }
    var showExport by remember { mutableStateOf(false) }
    /**
     * Stays null until the first export finishes, then holds the count for the result card;
     * changing month does not clear it.
     */
    var exported by remember { mutableStateOf<Int?>(null) }
    var permissionDenied by remember { mutableStateOf(false) }

    /**
     * Both permissions must be granted, otherwise the permission card is shown; it is re-checked
     * on each recomposition rather than cached.
     */
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED

    // Reloads the calendars and keeps the selection pointing at one that still exists.
    suspend fun load() {
        calendars = withContext(Dispatchers.IO) { readCalendars(context) }
        // On the first load, or after the chosen calendar disappears, falls back to the first
        // calendar in display-name order; an empty list sets it to null.
        if (selectedCalendar !in calendars.map { it.id }) selectedCalendar = calendars.firstOrNull()?.id
    }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissions ->
        permissionDenied = permissions.values.any { !it }
        if (!permissionDenied) {
            // The result callback is not a coroutine, so the suspend load is started in the
            // composition's scope.
            scope.launch { load() }
        }
    }

    /**
     * Keyed on Unit, so this runs once each time the screen enters composition.
     */
    LaunchedEffect(Unit) {
        if (hasPermission()) {
            load()
        } else {
            launcher.launch(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))
        }
    }

    val yearMonth = YearMonth.parse(month)
    /**
     * Keeps events whose inclusive span overlaps the month, so an event running from the 28th of
     * the previous month to the 2nd of this one is listed.
     */
    val monthEvents = events.filter { !it.endDateInclusive.isBefore(yearMonth.atDay(1)) && !it.startDate.isAfter(yearMonth.atEndOfMonth()) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp),
        contentPadding = PaddingValues(vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Branches are tried in order: missing permission first, then no calendars found, then the
        // export controls.
        when {
            !hasPermission() -> item {
                CrewCard {
                    Text(text = "Calendar permission needed", style = MaterialTheme.typography.labelLarge)
                    Text(text = "WelviNix will ask only when you choose Export.", style = MaterialTheme.typography.bodySmall)
                    if (permissionDenied) {
                        Text(
                            text = "Permission was denied. You can allow it from Android Settings.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.tertiary,
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = {
                            launcher.launch(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))
                        }) { Text("Allow access") }
                        OutlinedButton(onClick = onClose) { Text("Cancel") }
                    }
                }
            }

            calendars.isEmpty() -> item {
                CrewCard {
                    Text(text = "No Android calendar found", style = MaterialTheme.typography.labelLarge)
                    Text(text = "Enable or sign into a calendar account such as Google Calendar, then return here.", style = MaterialTheme.typography.bodySmall)
                    OutlinedButton(onClick = { scope.launch { load() } }) { Text("Refresh") }
                }
            }

            else -> {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(text = "Export month", style = MaterialTheme.typography.labelLarge)
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(text = yearMonth.format(DateTimeFormatter.ofPattern("MMMM")), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                            // Re-parses the saved text and steps one month; YearMonth rolls the
                            // year, so stepping back from January gives December of the previous
                            // year.
                            OutlinedButton(onClick = { month = YearMonth.parse(month).minusMonths(1).toString() }, modifier = Modifier.size(44.dp)) { Text("‹", style = MaterialTheme.typography.displaySmall) }
                            OutlinedButton(onClick = { month = YearMonth.parse(month).plusMonths(1).toString() }, modifier = Modifier.size(44.dp)) { Text("›", style = MaterialTheme.typography.displaySmall) }
                        }
                        Text(text = if (monthEvents.isEmpty()) "No pairings in this month." else "${monthEvents.size} pairings will be pushed to Android.", style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Rows are keyed by event id, so the ids in one month must be distinct for the
                // lazy list.
                items(monthEvents, key = { it.id }) { e ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(text = e.startDate.format(DateTimeFormatter.ofPattern("MMM d")) + " · " + e.title, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                        // The route pill appears only when both airport codes are present.
                        if (e.originIATA != null && e.destinationIATA != null) CrewPill(text = "${e.originIATA}-${e.destinationIATA}", highlighted = false)
                    }
                }
                item {
                    // Shows the chosen calendar's name, or the prompt when the selected id matches
                    // no loaded calendar.
                    DropdownControl(
                        value = calendars.firstOrNull { it.id == selectedCalendar }?.name ?: "Choose calendar",
                        options = calendars.map { it.id to "${it.name} · ${it.account}" },
                        onSelected = { selectedCalendar = it },
                    )
                }
                exported?.let { item { CrewCard { Text(text = "Synced $it pairing(s) to the selected calendar.", style = MaterialTheme.typography.bodySmall) } } }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = { showExport = true },
                            enabled = monthEvents.isNotEmpty() && selectedCalendar != null,
                        ) { Text("Export ${yearMonth.format(DateTimeFormatter.ofPattern("MMMM"))}") }
                        OutlinedButton(onClick = onClose) { Text("Cancel") }
                    }
                }
            }
        }
    }

    // The dialog appears only while a calendar is selected. Its count comes from the month
    // currently shown. It sits outside the list, so it shows however long the month is.
    if (showExport && selectedCalendar != null) {
        // The title includes the year, which the list header leaves out.
        ExportConfirmDialog(
            month = yearMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy")),
            count = monthEvents.size,
            calendarName = calendars.first { it.id == selectedCalendar }.name,
            onDismiss = { showExport = false },
            onConfirm = {
                showExport = false
                val calendarID = selectedCalendar!!
                // The provider writes run off the main thread.
                scope.launch { exported = withContext(Dispatchers.IO) { exportMonth(context, calendarID, monthEvents) } }
            },
        )
    }
}

@Composable
private fun CrewCard(content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
private fun CrewPill(text: String, highlighted: Boolean) {
    Surface(
        shape = RoundedCornerShape(50),
        color = if (highlighted) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Text(text = text, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun DropdownControl(value: String, options: List<Pair<Long, String>>, onSelected: (Long) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) { Text(value) }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { (id, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        expanded = false
                        onSelected(id)
                    },
                )
            }
        }
    }
}

@Composable
private fun ExportConfirmDialog(month: String, count: Int, calendarName: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onConfirm) { Text("Export") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Export $month") },
        text = { Text("$count pairing(s) will be written to $calendarName.") },
    )
}

// Lists the visible calendars the user can write to (contributor access or higher).
private fun readCalendars(context: Context): List<DeviceCalendar> {
    // Columns are named directly, and the indices 0, 1 and 2 read below follow this order.
    val projection = arrayOf("_id", "calendar_displayName", "account_name")
    // A null cursor yields an empty list, and use closes the cursor once the rows are read.
    return context.contentResolver.query(
        CalendarContract.Calendars.CONTENT_URI,
        projection,
        "visible=1 AND calendar_access_level>=?",
        arrayOf("500"),
        "calendar_displayName",
    )?.use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                // A null display name becomes a fixed placeholder and a null account an empty
                // string.
                add(DeviceCalendar(cursor.getLong(0), cursor.getString(1) ?: "\u2014", cursor.getString(2) ?: ""))
            }
        }
    } ?: emptyList()
}

// Inserts or updates one calendar event per pairing; the marker in the description
// identifies events written by an earlier export so they are updated instead of duplicated.
internal fun exportMonth(context: Context, calendarID: Long, events: List<CalendarEvent>): Int {
    // Increments once per event after its insert or update call, whatever the provider returns, so
    // the result equals the list size.
    var count = 0
    for (event in events) {
        // The closing bracket keeps ids apart: the marker for id 1 does not match text holding the
        // marker for id 12.
        val marker = "[Mi Progra:" + event.id + "]"
        // The search is limited to the target calendar, so exporting the same pairing to another
        // calendar inserts a new event there; if several match, the first row is updated.
        val existingId = context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf("_id"),
            "calendar_id=? AND description LIKE ?",
            arrayOf(calendarID.toString(), "%$marker%"),
            null,
        )?.use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }

        // Whether an event is timed depends only on startInstant; a date-only event is written as
        // all-day from midnight UTC.
        val timed = event.startInstant != null
        val start = event.startInstant ?: event.startDate.atStartOfDay(ZoneOffset.UTC).toInstant()
        // A timed event with no end lasts one hour; an all-day event from day 3 to day 5 inclusive
        // ends at midnight UTC starting day 6.
        val end = event.endInstant
            ?: if (timed) start.plusSeconds(3600L) else event.endDateInclusive.plusDays(1L).atStartOfDay(ZoneOffset.UTC).toInstant()

        val origin = event.originIATA
        val destination = event.destinationIATA
        val route = if (origin != null && destination != null) "$origin\u2013$destination" else null
        // Null parts are dropped and the rest are joined one per line, with the marker always last
        // so the next export finds this event.
        val description = listOfNotNull(event.code, route, event.location, event.remarks, marker).joinToString("\n")

        val values = ContentValues()
        values.put("calendar_id", calendarID)
        values.put("title", event.title)
        values.put("description", description)
        values.put("dtstart", start.toEpochMilli())
        values.put("dtend", end.toEpochMilli())
        // UTC matches the midnight-UTC instants used for all-day events.
        values.put("eventTimezone", "UTC")
        values.put("allDay", if (timed) 0 else 1)
        // Location is written only when present; on update, a missing key leaves the stored
        // location as it was.
        event.location?.let { values.put("eventLocation", it) }

        if (existingId == null) {
            context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
        } else {
            context.contentResolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, existingId), values, null, null)
        }
        count++
    }
    return count
}
