/*
 * Turns logbook rows into week, month and rolling twelve-month block totals. make keeps one row
 * per ID, works out each window's first date, and passes the same deduplicated list to totalFor
 * once per window. totalFor keeps rows that are not deleted, not simulator, eligible, and dated
 * from the window start through today. It sums minutes from completed off/on pairs and counts rows
 * still lacking usable times as pending.
 */
package com.welvinix.core.domain.logbook

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/** Week/month/rolling-year totals derived from logbook rows. */
data class LogbookBlockPeriodSummary(
    val week: LogbookBlockPeriodTotal,
    val month: LogbookBlockPeriodTotal,
    val lastTwelveMonths: LogbookBlockPeriodTotal,
) {
    companion object {
        fun make(
            entries: List<LogbookBlockEntry>,
            today: LocalDate,
            now: Instant,
        ): LogbookBlockPeriodSummary {
            // Keep only the most recently updated row per ID, so a duplicate
            // ID counts once.
            val currentEntries = entries
                .groupBy { it.id }
                .map { (_, rows) -> rows.reduce { latest, candidate ->
                    if (latest.updatedAt < candidate.updatedAt) candidate else latest
                } }

            // On a Monday this is today itself; on a Sunday it is six days back.
            val weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            val monthStart = today.withDayOfMonth(1)
            // Both ends are inclusive: on the 15th, the window starts on the 16th of the same
            // month a year earlier.
            val yearStart = today.minusMonths(12).plusDays(1)
            return LogbookBlockPeriodSummary(
                week = totalFor(currentEntries, today, now, weekStart),
                month = totalFor(currentEntries, today, now, monthStart),
                lastTwelveMonths = totalFor(currentEntries, today, now, yearStart),
            )
        }

        private fun totalFor(
            entries: List<LogbookBlockEntry>,
            today: LocalDate,
            now: Instant,
            start: LocalDate,
        ): LogbookBlockPeriodTotal {
            var minutes = 0
            var recorded = 0
            var pending = 0
            entries.filter {
                !it.deleted
                    && !it.simulator
                    && LogbookEligibility.includes(it.operationType)
                    && it.operationalDate >= start
                    && it.operationalDate <= today
            }.forEach { entry ->
                if (entry.actualOff != null && entry.actualOn != null) {
                    // A future arrival is not completed block time yet; skip it.
                    if (entry.actualOn > now) return@forEach
                    // toMinutes truncates, so a 59-second gap gives 0 and counts as pending. A
                    // 90-minute leg adds 90, and anything over 2160 minutes (36 hours) is pending.
                    val duration = Duration.between(entry.actualOff, entry.actualOn).toMinutes()
                    if (entry.actualOn > entry.actualOff && duration in 1..(36 * 60)) {
                        minutes += duration.toInt()
                        recorded++
                    } else pending++
                } else if (
                    (entry.scheduledOn != null && entry.scheduledOn > now)
                    || (entry.actualOff != null && entry.actualOff > now)
                ) {
                    // Upcoming or in-flight work is not block time and is not counted yet.
                } else {
                    // This covers rows with neither a full pair nor a future time, such as one
                    // with only a past actualOff, which wait here for the missing evidence.
                    pending++
                }
            }
            return LogbookBlockPeriodTotal(minutes = minutes, recordedFlights = recorded, pendingFlights = pending)
        }
    }
}
