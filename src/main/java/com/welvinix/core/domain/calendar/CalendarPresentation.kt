/*
 * Turns calendar events and cell sizes into the numbers and groupings a month or week calendar
 * view needs. The density and typography helpers cap visible items at two per day and derive font
 * sizes, padding and row heights from cell width, item count and font scale. monthWeeks builds a
 * grid of whole weeks. It lists each day's events through eventsOn and places events into one of
 * two lanes through assignWeekLanes, using a lane map shared across weeks in date order.
 * timePlacement maps an event's clock times on one date to fractions of the day, and rotations
 * chains flights into trips split at a home base.
 */
package com.welvinix.core.domain.calendar

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters
import kotlin.math.max

object CalendarPresentation {
    /**
     * Negative counts count as zero, and at most two items show, with the rest hidden: 5 gives 2
     * visible and 3 hidden, while 1 gives 1 visible and 0 hidden.
     */
    fun compactDensity(itemCount: Int): CalendarCompactDensity {
        val count = itemCount.coerceAtLeast(0)
        return CalendarCompactDensity(
            visibleCount = count.coerceAtMost(2),
            hiddenCount = (count - 2).coerceAtLeast(0)
        )
    }

    fun timeBandMetrics(visibleCount: Int): CalendarTimeBandMetrics {
        // At least one row is reported even for zero items, and the other metrics are fixed
        // constants.
        val rows = visibleCount.coerceAtLeast(1)
        return CalendarTimeBandMetrics(rows, 11.0, 2.0, 1.0, 11.0, false)
    }

    fun monthStripMetrics(itemCount: Int): CalendarTimeBandMetrics {
        val density = compactDensity(itemCount)
        // Strips always reserve two rows, so a day with zero or one item gets the same strip
        // height as a day with two.
        return timeBandMetrics(visibleCount = density.visibleCount.coerceAtLeast(2))
    }

    /**
     * 88 dp is the width threshold, below which text shrinks and padding drops to 1 dp. A lone
     * item in a wide cell gets 13 sp codes, several items in a narrow cell get 10.5 sp, and every
     * other case gets 12 sp.
     */
    fun monthTypography(cellWidthDp: Double, rowHeightDp: Double, itemCount: Int): CalendarMonthTypography {
        val density = compactDensity(itemCount)
        val singleWide = density.visibleCount == 1 && cellWidthDp >= 88
        val crowdedSmall = density.visibleCount != 1 && cellWidthDp < 88
        return CalendarMonthTypography(
            codeSp = when {
                singleWide -> 13.0
                crowdedSmall -> 10.5
                else -> 12.0
            },
            timeSp = when {
                cellWidthDp < 88 -> 10.0
                density.visibleCount == 1 -> 11.0
                else -> 10.5
            },
            splitTime = cellWidthDp < 88 && rowHeightDp >= 78,
            condensedTime = false,
            horizontalPaddingDp = if (cellWidthDp < 88) 1.0 else 2.0
        )
    }

    fun monthRowHeight(cellWidthDp: Double, itemCount: Int, fontScale: Double): Double {
        val density = compactDensity(itemCount)
        // Typography uses a fixed 160 dp row height, so here splitTime depends on width alone.
        // With width 80, 3 items and scale 1.0, the item height is (25 + 22 + 2) * 2 = 98. Adding
        // 18 and 29 gives 145, then the strip height and 8 are added, with 82 as the floor.
        val typography = monthTypography(cellWidthDp, 160.0, itemCount)
        val timeLines = if (typography.splitTime) 2 else 1
        val itemHeight = (2 * (typography.codeSp + 2.0) +
            timeLines * (typography.timeSp + 1.0) +
            2.0) * density.visibleCount
        val moreHeight = if (density.hiddenCount > 0) 18.0 else 0.0
        val contentHeight = (29.0 + itemHeight + moreHeight) * fontScale.coerceAtLeast(1.0)
        return max(82.0, contentHeight + monthStripMetrics(itemCount).containerHeightDp + 8.0)
    }

    /**
     * Splits on an en dash, strips colons and appends any trailing word directly, so "9:30 – 11:00
     * AM" becomes "930–1100AM". Labels without an en dash come back unchanged.
     */
    fun condensedMonthTime(label: String): String {
        val parts = label.split("–", limit = 2)
        if (parts.size != 2) return label
        val start = parts[0].replace(":", "").trim()
        val endParts = parts[1].trim().split(Regex("\\s+"), limit = 2)
        val end = endParts.firstOrNull()?.replace(":", "") ?: return label
        val marker = endParts.getOrNull(1)?.trim()
        return if (marker.isNullOrEmpty()) "$start–$end" else "$start–$end$marker"
    }

    fun timePlacement(
        event: CalendarEvent,
        date: LocalDate,
        minimumVisualFraction: Double = 0.0
    ): CalendarTemporalPlacement {
        // On days after the start date the event begins at midnight, and on days before the end
        // date it runs to 1440. A missing or unparsable clock also falls back to these edges.
        val start = if (date > event.startDate) 0 else event.localStartClock?.parseClock() ?: 0
        val end = if (date < event.endDateInclusive) 1_440 else event.localEndClock?.parseClock() ?: 1_440
        val clampedStart = start.coerceIn(0, 1_439)
        // End is forced at least one minute past start, so the span is never empty.
        val clampedEnd = end.coerceIn(clampedStart + 1, 1_440)
        val startFraction = clampedStart / 1_440.0
        val rawEnd = clampedEnd / 1_440.0
        // The visual span is widened to the minimum fraction, then shifted earlier if it would
        // pass midnight, while logical values keep the real times. For example, 23:00–23:30 with a
        // minimum of 0.1 has a visual span from 0.9 to 1.0.
        val fraction = (rawEnd - startFraction)
            .coerceAtLeast(minimumVisualFraction.coerceIn(0.0, 1.0))
            .coerceAtMost(1.0)
        val placedStart = startFraction.coerceAtMost(1.0 - fraction)
        return CalendarTemporalPlacement(
            logicalStart = startFraction,
            logicalEnd = rawEnd,
            visualStart = placedStart,
            visualEnd = placedStart + fraction
        )
    }

    fun monthWeeks(
        month: YearMonth,
        events: List<CalendarEvent>,
        firstDayOfWeek: DayOfWeek = DayOfWeek.MONDAY
    ): List<CalendarWeek> {
        // The grid runs from the week start on or before the 1st to the day before the week start
        // on or after month end, so chunked(7) yields whole weeks.
        val gridStart = month
            .atDay(1)
            .with(TemporalAdjusters.previousOrSame(firstDayOfWeek))
        val gridEnd = month
            .atEndOfMonth()
            .with(TemporalAdjusters.nextOrSame(firstDayOfWeek.minus(1)))
        val dates = generateSequence(gridStart) { date ->
            date.plusDays(1).takeIf { !it.isAfter(gridEnd) }
        }.toList()

        // Shared across weeks so multi-week events keep their lane.
        val preferredLaneByEventId = mutableMapOf<String, Int>()
        // Weeks are handled in order, so lanes chosen earlier become preferences for later weeks.
        return dates.chunked(7).map { weekDates ->
            val assignment = assignWeekLanes(weekDates, events, preferredLaneByEventId)
            CalendarWeek(
                start = weekDates.first(),
                days = weekDates.map { date ->
                    CalendarDay(
                        date = date,
                        isInVisibleMonth = YearMonth.from(date) == month,
                        events = eventsOn(date, events)
                    )
                },
                eventLanes = assignment
            )
        }
    }

    fun weekContaining(
        date: LocalDate,
        events: List<CalendarEvent>,
        visibleMonth: YearMonth = YearMonth.from(date),
        firstDayOfWeek: DayOfWeek = DayOfWeek.MONDAY
    ): CalendarWeek {
        val start = date.with(TemporalAdjusters.previousOrSame(firstDayOfWeek))
        // Builds the whole month to find the week. If the week lies outside visibleMonth's grid,
        // it is built directly without passing lane assignments.
        return monthWeeks(visibleMonth, events, firstDayOfWeek).firstOrNull { it.start == start }
            ?: CalendarWeek(
                start = start,
                days = (0 until 7).map { offset ->
                    val day = start.plusDays(offset.toLong())
                    CalendarDay(day, YearMonth.from(day) == visibleMonth, eventsOn(day, events))
                }
            )
    }

    // Places the week's events into two lanes, preferring each event's lane from earlier weeks.
    private fun assignWeekLanes(
        dates: List<LocalDate>,
        events: List<CalendarEvent>,
        preferredLaneByEventId: MutableMap<String, Int>
    ): Map<String, Int> {
        // Only two lanes exist, and each records the dates of this week it already holds.
        val occupied = MutableList(2) { mutableSetOf<LocalDate>() }
        val assignment = mutableMapOf<String, Int>()
        // Events with a remembered lane come first, ordered by that lane. The rest follow by
        // earliest date in the week, then longer spans first, then id for a stable order.
        val weekEvents = events
            .filter { event -> dates.any { event.occursOn(it) } }
            .sortedWith(
                compareByDescending<CalendarEvent> { preferredLaneByEventId.containsKey(it.id) }
                    .thenBy { preferredLaneByEventId[it.id] ?: Int.MAX_VALUE }
                    .thenBy { event -> dates.indexOfFirst(event::occursOn) }
                    .thenByDescending { event -> dates.count(event::occursOn) }
                    .thenBy { it.id }
            )

        weekEvents.forEach { event ->
            val occurrenceDates = dates.filter(event::occursOn).toSet()
            // The remembered lane is used if it is free on every date the event occurs this week,
            // otherwise the first free lane is used. An event fitting neither lane is left out of
            // the result.
            val lane = preferredLaneByEventId[event.id]
                ?.takeIf { occupied[it].intersect(occurrenceDates).isEmpty() }
                ?: occupied.indices.firstOrNull { occupied[it].intersect(occurrenceDates).isEmpty() }
            if (lane != null) {
                assignment[event.id] = lane
                occupied[lane].addAll(occurrenceDates)
                // putIfAbsent keeps the first lane ever given, even when this week used the other
                // one.
                preferredLaneByEventId.putIfAbsent(event.id, lane)
            }
        }
        return assignment
    }

    fun eventsOn(date: LocalDate, events: List<CalendarEvent>): List<CalendarEvent> =
        events
            .filter { it.occursOn(date) }
            .sortedWith(compareBy<CalendarEvent> { it.startInstant ?: Instant.MIN }.thenBy { it.id })

    // Groups flights into rotations, splitting when a flight leaves from or arrives at the base.
    fun rotations(events: List<CalendarEvent>, baseIATA: String?): List<CalendarRotation> {
        val flights = events
            .filter { it.kind == CalendarEventKind.FLIGHT }
            .sortedWith(compareBy<CalendarEvent> { it.startDate }.thenBy { it.startInstant })
        if (flights.isEmpty()) return emptyList()
        // A base that is not three letters long is ignored, and then all flights form one
        // rotation.
        val base = baseIATA?.uppercase()?.takeIf { it.length == 3 }
        val rotations = mutableListOf<CalendarRotation>()
        var current = mutableListOf<CalendarEvent>()

        // Emits the collected flights as one rotation, with an id made of the joined flight ids
        // and an end date taken from the latest inclusive end. It then starts a fresh list.
        fun close() {
            val segments = current.toList()
            if (segments.isEmpty()) return
            rotations.add(
                CalendarRotation(
                    id = segments.joinToString("|") { it.id },
                    startDate = segments.first().startDate,
                    endDateInclusive = segments.maxOf { it.endDateInclusive },
                    flights = segments
                )
            )
            current = mutableListOf()
        }

        // Given base XXX, the flights XXX→YYY, YYY→XXX and XXX→ZZZ give two rotations: the arrival
        // closes the first, and the next departure starts the second.
        flights.forEach { flight ->
            if (base != null && current.isNotEmpty() && flight.originIATA?.uppercase() == base) close()
            current.add(flight)
            if (base != null && flight.destinationIATA?.uppercase() == base) close()
        }
        // Flushes any trailing flights that never returned to base.
        close()
        return rotations
    }

    /**
     * Parses "H:MM" into minutes since midnight, reading only two minute characters, so "9:30pm"
     * yields 570. Malformed input gives 0, and the result is clamped to 0..1440.
     */
    private fun String.parseClock(): Int {
        val parts = trim().split(":")
        if (parts.size < 2) return 0
        val hour = parts[0].toIntOrNull() ?: return 0
        val minute = parts[1].take(2).toIntOrNull() ?: return 0
        return (hour * 60 + minute).coerceIn(0, 1_440)
    }

    private const val MINUTES_PER_DAY = 1_440
}
