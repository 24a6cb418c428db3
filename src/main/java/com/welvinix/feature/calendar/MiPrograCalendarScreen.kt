/*
 * Shows the calendar screen. Mode, visible month, selected day, search flag and query are saveable
 * state at the top and are passed down as MutableState. MonthHeader moves the month, WeekRow picks
 * the day, and search results can jump to a day. A non-blank search replaces everything else in
 * the list. Otherwise the list shows a month header, except in rotation mode, then the grid with
 * the selected day's agenda, the month's event list, or rotations built from all events. Edit
 * access depends on both role and callback, and the add button is outside the scrolling list.
 */
package com.welvinix.feature.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.domain.calendar.CalendarEventKind
import com.welvinix.core.domain.calendar.CalendarPresentation
import com.welvinix.core.domain.calendar.CalendarWeek
import com.welvinix.core.domain.calendar.FamilyHomeCalculator
import com.welvinix.core.model.UserRole
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The month is saved as yyyy-MM text and parsed back on restore.
 */
private val yearMonthSaver = Saver(save = CalendarScreenYearMonthSave, restore = CalendarScreenYearMonthRestore)
/**
 * The mode is saved as a String through the two named functions.
 */
private val modeSaver = Saver<CalendarMode, String>(save = { CalendarModeNameSaver(this, it) }, restore = CalendarModeFromName)
/**
 * Seven labels, Monday to Sunday. WeekdayRow gives each an equal column, matching the seven cells
 * per week that WeekRow draws.
 */
private val weekdays = listOf(
    R.string.weekday_mon, R.string.weekday_tue, R.string.weekday_wed, R.string.weekday_thu,
    R.string.weekday_fri, R.string.weekday_sat, R.string.weekday_sun,
)

/**
 * The calendar as a month grid, a list or flight rotations, with search. Activities open for
 * editing only when onOpenEvent is given, and the add button shows only when onNewEvent is given.
 */
@Composable
fun MiPrograCalendarScreen(
    events: List<CalendarEvent>,
    role: UserRole,
    onOpenEvent: ((CalendarEvent) -> Unit)?,
    onNewEvent: (() -> Unit)?,
) {
    // Both conditions are needed: a family user never sees crew details or edit buttons, even when
    // onOpenEvent is set.
    val professional = role != UserRole.FAMILY && onOpenEvent != null
    // Wraps the nullable callback, so cards always get a non-null lambda, and a tap does nothing
    // when onOpenEvent is null.
    val onEventSelected: (CalendarEvent) -> Unit = { event -> onOpenEvent?.invoke(event) }
    val modeState = rememberSaveable(stateSaver = modeSaver) { mutableStateOf(CalendarMode.MONTH) }
    val monthState = rememberSaveable(stateSaver = yearMonthSaver) { mutableStateOf(YearMonth.now()) }
    // Kept as ISO yyyy-MM-dd text; it is parsed with LocalDate.parse for the day list and compared
    // as text in WeekRow.
    val selectedDate = rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    val searching = rememberSaveable { mutableStateOf(false) }
    val queryState = rememberSaveable { mutableStateOf("") }
    // Read once per composition; all month-based values below use this value.
    val month = monthState.value
    // Events that touch the visible month at all.
    val monthEvents = events.filter { !it.endDateInclusive.isBefore(month.atDay(1)) && !it.startDate.isAfter(month.atEndOfMonth()) }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SingleChoiceSegmentedButtonRow(modifier = Modifier.weight(1f)) {
                // The declaration order of CalendarMode sets the button order, and the index gives
                // each button its segment shape.
                CalendarMode.entries.forEachIndexed { index, mode ->
                    SegmentedButton(
                        selected = modeState.value == mode,
                        onClick = { modeState.value = mode },
                        shape = SegmentedButtonDefaults.itemShape(index, CalendarMode.entries.size),
                        label = {
                            Text(
                                stringResource(
                                    when (mode) {
                                        CalendarMode.MONTH -> R.string.calendar_mode_month
                                        CalendarMode.LIST -> R.string.calendar_mode_list
                                        CalendarMode.ROTATIONS -> R.string.calendar_mode_rotations
                                    },
                                ),
                                maxLines = 1,
                            )
                        },
                    )
                }
            }
            // Toggling either way also clears the query, so reopening search starts empty.
            IconButton(onClick = { searching.value = !searching.value; queryState.value = "" }) {
                Icon(Icons.Filled.Search, contentDescription = stringResource(R.string.calendar_search))
            }
        }
        if (searching.value) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = queryState.value,
                    onValueChange = CalendarSearchQueryChange(queryState),
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(stringResource(R.string.calendar_search_hint)) },
                    singleLine = true,
                )
                // Closing has the same effect as toggling the search icon off.
                TextButton(onClick = { searching.value = false; queryState.value = "" }) {
                    Text(stringResource(R.string.calendar_close))
                }
            }
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Trimmed, so a query of only spaces shows the normal content while the search bar
            // stays open.
            val query = queryState.value.trim()
            if (searching.value && query.isNotEmpty()) {
                // Searches every event, not just the visible month, over title, code, airports and
                // location, ignoring case.
                val results = events.filter { event ->
                    listOfNotNull(event.title, event.code, event.originIATA, event.destinationIATA, event.location)
                        .any { it.contains(query, ignoreCase = true) }
                }
                // The results block still returns after this line, so an empty search shows only
                // this message.
                if (results.isEmpty()) item { Text(stringResource(R.string.calendar_no_results)) }
                // Choosing a result shows its day in the month grid.
                val showDay: (CalendarEvent) -> Unit = { event ->
                    monthState.value = YearMonth.from(event.startDate)
                    selectedDate.value = event.startDate.toString()
                    modeState.value = CalendarMode.MONTH
                    searching.value = false
                    queryState.value = ""
                }
                // Keys are prefixed with "result:", and lazy lists throw on duplicate keys, so
                // event IDs must be unique among the results.
                results.forEach { event ->
                    item(key = "result:${event.id}") {
                        AgendaEventCard(event, professional, onEventSelected)
                        TextButton(onClick = { CalendarSearchResultSelect(showDay, event)(event) }) {
                            Text(stringResource(R.string.calendar_view_day))
                        }
                    }
                }
                // Ends the list builder early, so neither the header nor the mode content is added
                // while results show.
                return@LazyColumn
            }
            // Rotation mode has no month header, because its content is not limited to the visible
            // month.
            if (modeState.value != CalendarMode.ROTATIONS) {
                item { MonthHeader(monthState, monthEvents, selectedDate) }
            }
            when (modeState.value) {
                CalendarMode.MONTH -> {
                    item { WeekdayRow() }
                    // All events are passed, not only monthEvents, so leading and trailing days
                    // from nearby months can show their events.
                    val weeks = CalendarPresentation.monthWeeks(month, events)
                    weeks.forEach { week ->
                        item(key = "week:${week.start}") { WeekRow(week, selectedDate) }
                    }
                    // Parses the saved ISO text; the selected day may lie outside the visible
                    // month after the arrows move it.
                    val date = LocalDate.parse(selectedDate.value)
                    // Filters from all events, so a selected day outside the month still lists its
                    // events.
                    val dayEvents = CalendarPresentation.eventsOn(date, events)
                    item {
                        Text(
                            "${stringResource(R.string.calendar_day_activities)} · ${DAY.format(date)}",
                            modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    if (dayEvents.isEmpty()) item { Text(stringResource(R.string.calendar_no_events)) }
                    // Adds the day's event items straight into this LazyListScope.
                    AgendaListContent(dayEvents, professional, onEventSelected)(this)
                }
                CalendarMode.LIST -> {
                    // Only monthEvents are listed here, so events from other months never appear
                    // in list mode.
                    if (monthEvents.isEmpty()) item { Text(stringResource(R.string.calendar_no_events)) }
                    items(
                        count = monthEvents.size,
                        key = EventListKey(EventListEventId, monthEvents),
                        contentType = EventListContentType(EventListNoContentType, monthEvents),
                    ) { index -> EventListItemContent(monthEvents, professional, onEventSelected)(this, index) }
                }
                CalendarMode.ROTATIONS -> {
                    // Uses all events; the home base is inferred from the same list before
                    // rotations are built.
                    val rotations = CalendarPresentation.rotations(events, FamilyHomeCalculator.inferBase(events))
                    if (rotations.isEmpty()) item { Text(stringResource(R.string.calendar_no_rotations)) }
                    // Adds one keyed item per rotation to this scope.
                    CalendarScreenRotationList(rotations, professional, onEventSelected)(this)
                }
            }
        }
        // Sits below the LazyColumn, so the add button stays visible while the list scrolls.
        onNewEvent?.let { onNew ->
            Button(onClick = onNew, modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                Text(stringResource(R.string.calendar_add_activity))
            }
        }
    }
}

/**
 * Draws the month header with navigation and the month's event and flight counts.
 */
@Composable
private fun MonthHeader(monthState: MutableState<YearMonth>, monthEvents: List<CalendarEvent>, selectedDate: MutableState<String>) {
    val month = monthState.value
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The arrows change only the month; the selected day is left as it is.
            TextButton(onClick = { monthState.value = month.minusMonths(1) }) { Text("‹") }
            // "LLLL" is the standalone month name in the default locale, so languages with
            // separate month forms show the nominative name.
            Text(
                month.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.getDefault())),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
            // Today resets both the visible month and the selected day.
            TextButton(onClick = {
                monthState.value = YearMonth.now()
                selectedDate.value = LocalDate.now().toString()
            }) { Text(stringResource(R.string.calendar_today)) }
            TextButton(onClick = { monthState.value = month.plusMonths(1) }) { Text("›") }
        }
        // Both counts use monthEvents, so an event overlapping the month edge is counted, and
        // flights are those of kind FLIGHT.
        Text(
            stringResource(R.string.calendar_events_count, monthEvents.size) + " · " +
                stringResource(R.string.calendar_flights_count, monthEvents.count { it.kind == CalendarEventKind.FLIGHT }),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Draws the weekday labels as one equal-weight column each, aligned with the seven cells of
 * WeekRow.
 */
@Composable
private fun WeekdayRow() {
    // The seven labels sit side by side across the full width.
    Row(modifier = Modifier.fillMaxWidth()) {
        weekdays.forEach { label ->
            Text(
                stringResource(label),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Draws one week of the month grid, with clickable day cells, event codes, clocks and time bars.
 */
@Composable
private fun WeekRow(week: CalendarWeek, selectedDate: MutableState<String>) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Seven equal cells per week, matching WeekdayRow's columns.
        val cellWidth = maxWidth / 7
        val fontScale = LocalDensity.current.fontScale.toDouble()
        // The busiest day sets one height shared by every cell in the week. week.days must not be
        // empty, because maxOf throws on an empty list.
        val busiest = week.days.maxOf { it.events.size }
        // The user's font scale is passed in, so the row grows with larger text.
        val rowHeight = CalendarPresentation.monthRowHeight(cellWidth.value.toDouble(), busiest, fontScale)
        Row(modifier = Modifier.fillMaxWidth()) {
            week.days.forEach { day ->
                val density = CalendarPresentation.compactDensity(day.events.size)
                val typography = CalendarPresentation.monthTypography(cellWidth.value.toDouble(), rowHeight, day.events.size)
                val strip = CalendarPresentation.monthStripMetrics(day.events.size)
                // Events keep the lane they got for the week, so a multi-day event stays on one line.
                val laned = day.events.mapNotNull { event -> week.eventLanes[event.id]?.let { it to event } }.sortedBy { it.first }
                // Both sides are ISO text, so the string comparison matches equal dates.
                val selected = day.date.toString() == selectedDate.value
                Column(
                    modifier = Modifier
                        .width(cellWidth)
                        .height(rowHeight.dp)
                        .border(0.5.dp, MaterialTheme.colorScheme.outlineVariant)
                        .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
                        .clickable { selectedDate.value = day.date.toString() }
                        .padding(horizontal = typography.horizontalPaddingDp.dp, vertical = 2.dp),
                ) {
                    Text(
                        day.date.dayOfMonth.toString(),
                        fontWeight = if (day.date == LocalDate.now()) FontWeight.Bold else FontWeight.Normal,
                        color = if (day.isInVisibleMonth) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The event code is shown when present, else the title.
                    laned.take(density.visibleCount).forEach { (_, event) ->
                        Text(
                            event.code?.takeIf(String::isNotBlank) ?: event.title,
                            fontSize = typography.codeSp.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Clip,
                        )
                        // Null when the event has neither instants nor local clocks, so no time
                        // line is drawn.
                        monthClock(event, typography.splitTime, typography.condensedTime)?.let {
                            // Two lines are allowed only when splitTime puts start and end on
                            // separate lines.
                            Text(it, fontSize = typography.timeSp.sp, maxLines = if (typography.splitTime) 2 else 1)
                        }
                    }
                    // Example: 4 events, 3 of them with lanes, and visibleCount 2 show 2 texts and
                    // "+2".
                    val hidden = day.events.size - laned.take(density.visibleCount).size
                    if (hidden > 0) Text("+$hidden", fontSize = typography.timeSp.sp)
                    // Every laned event gets a bar, including those whose text is hidden.
                    Box(modifier = Modifier.fillMaxWidth().height(strip.containerHeightDp.dp)) {
                        laned.forEach { (lane, event) ->
                            val placement = CalendarPresentation.timePlacement(event, day.date)
                            // The bar spans the cell minus the horizontal padding on both sides.
                            val barWidth = cellWidth - (typography.horizontalPaddingDp * 2).dp
                            // Example: barWidth 40dp, visualStart 0.25 and visualEnd 0.75 give a
                            // 10dp offset and a 20dp width. A tiny span is widened to the minimum
                            // marker width, and each lane sits at its own vertical offset.
                            Box(
                                modifier = Modifier
                                    .offset(x = barWidth * placement.visualStart.toFloat(), y = strip.offsetDp(lane).dp)
                                    .width((barWidth * (placement.visualEnd - placement.visualStart).toFloat()).coerceAtLeast(strip.minimumMarkerWidthDp.dp))
                                    .height(strip.bandHeightDp.dp)
                                    .background(kindColor(event.kind)),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Flights use primary, leave and vacation use tertiary, and every other kind uses secondary.
 */
@Composable
private fun kindColor(kind: CalendarEventKind): Color = when (kind) {
    CalendarEventKind.FLIGHT -> MaterialTheme.colorScheme.primary
    CalendarEventKind.LEAVE, CalendarEventKind.VACATION -> MaterialTheme.colorScheme.tertiary
    else -> MaterialTheme.colorScheme.secondary
}

// The clock text shown in a month cell, in the phone's zone, or the shared event's own clocks.
private fun monthClock(event: CalendarEvent, split: Boolean, condensed: Boolean): String? {
    // Instants win over the event's local clocks, as in AgendaEventCard.
    val start = event.startInstant
    val label = when {
        start != null -> clockRange(start, event.endInstant, ZoneId.systemDefault())
        event.localStartClock != null -> listOfNotNull(event.localStartClock, event.localEndClock).joinToString("–")
        else -> return null
    }
    return when {
        // "08:00–10:30" becomes "08:00\n10:30", which is why the caller allows two lines when
        // split is on.
        split -> label.replace("–", "\n")
        // split is checked first, so condensed applies only when split is off.
        condensed -> CalendarPresentation.condensedMonthTime(label)
        else -> label
    }
}

/**
 * The locale is read once, when this value is first initialized.
 */
private val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault())
