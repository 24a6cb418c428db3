/*
 * Finds the stretches of days spent at home between today and a horizon, from a list of calendar
 * events. `calculate` gathers leave and vacation days. It also gathers the gaps that follow a
 * flight landing at the inferred base or a neutral event. Each of these is clipped to today and
 * the horizon. `merge` then sorts them and joins them into non-overlapping periods.
 */
package com.welvinix.core.domain.calendar

import java.time.LocalDate
import java.time.ZoneId

object FamilyHomeCalculator {
    private val blocking = setOf(
        CalendarEventKind.FLIGHT,
        CalendarEventKind.STANDBY,
        CalendarEventKind.RESERVE,
        CalendarEventKind.HOTEL,
    )
    private val explicitHome = setOf(CalendarEventKind.LEAVE, CalendarEventKind.VACATION)

    fun calculate(
        events: List<CalendarEvent>,
        today: LocalDate,
        horizon: LocalDate = today.plusMonths(2),
        phoneZone: ZoneId = ZoneId.systemDefault(),
    ): List<FamilyHomePeriod> {
        // Null when no flight has a three-letter airport code. In that case no flight counts as a
        // return home.
        val base = inferBase(events)
        val ordered = events.filter {
            it.startDate <= horizon
        }.sortedWith(compareBy<CalendarEvent>({ it.startDate }, { it.startInstant }, { it.id }))
        val raw = mutableListOf<FamilyHomePeriod>()
        ordered.filter { it.kind in explicitHome && it.endDateInclusive >= today }.forEach {
            // Each leave or vacation is clipped into the range from today to the horizon.
            raw += FamilyHomePeriod(maxOf(today, it.startDate), minOf(horizon, it.endDateInclusive), it.title)
        }
        for (index in ordered.indices) {
            val event = ordered[index]
            val isBase = event.kind == CalendarEventKind.FLIGHT && base != null &&
                event.destinationIATA == base
            // Events that neither block nor are explicit home time open a home window after them
            val isNeutral = event.kind !in blocking && event.kind !in explicitHome
            if (!isBase && !isNeutral) continue
            // Without an end time the day of a neutral event is not counted as home
            val start = if (isBase || event.endInstant != null) {
                // Home starts on the arrival day of a flight to the base, and on the end day of a
                // neutral event that has an end time.
                event.endDateInclusive
            } else {
                event.endDateInclusive.plusDays(1)
            }
            // The window stops before the next later event that is not leave or vacation. For
            // example, an event ending 5 March with no end time and a flight on 10 March gives 6
            // to 9 March.
            val nextBlocking = ordered.drop(index + 1).firstOrNull { candidate ->
                candidate.kind in blocking || candidate.kind !in explicitHome
            }
            val end = nextBlocking?.startDate?.minusDays(1) ?: horizon
            val clipped = minOf(horizon, end)
            // Windows that are empty or end before today are dropped.
            if (clipped < start || clipped < today) continue
            // The end instant is shown as hours and minutes in the phone's zone.
            val returnClock = event.endInstant?.atZone(phoneZone)?.toLocalTime()?.let {
                "%02d:%02d".format(it.hour, it.minute)
            }
            raw += FamilyHomePeriod(
                maxOf(today, start),
                clipped,
                if (isBase) "Vuelve tras ${event.title}" else "Termina ${event.title}",
                returnClock,
            )
        }
        return merge(raw)
    }

    // The most frequent airport code among all flight origins and destinations
    fun inferBase(events: List<CalendarEvent>): String? = events.asSequence()
        .filter { it.kind == CalendarEventKind.FLIGHT }
        .flatMap { sequenceOf(it.originIATA, it.destinationIATA) }
        .filterNotNull()
        .filter { it.length == 3 }
        .groupingBy { it.uppercase() }
        .eachCount()
        .maxByOrNull { it.value }
        ?.key

    // Joins overlapping or adjacent periods, preferring ones that carry a return time
    private fun merge(values: List<FamilyHomePeriod>): List<FamilyHomePeriod> {
        val merged = mutableListOf<FamilyHomePeriod>()
        // When start dates are equal, periods with a return time come first, so the merged period
        // keeps that time.
        values.sortedWith(compareBy<FamilyHomePeriod> { it.start }.thenByDescending { it.returnClock != null })
            .forEach { value ->
                val last = merged.lastOrNull()
                // A period that starts no later than the day after the last one ends is folded in.
                // For example, 1 to 3 March and 4 to 6 March become 1 to 6 March.
                if (last != null && value.start <= last.endInclusive.plusDays(1)) {
                    // A reason is appended only when the text does not already contain it.
                    merged[merged.lastIndex] = last.copy(
                        endInclusive = maxOf(last.endInclusive, value.endInclusive),
                        reason = if (last.reason.contains(value.reason)) last.reason else "${last.reason} · ${value.reason}",
                        returnClock = last.returnClock ?: value.returnClock,
                    )
                } else {
                    merged += value
                }
            }
        return merged
    }
}
