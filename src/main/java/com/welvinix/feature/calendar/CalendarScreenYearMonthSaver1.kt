package com.welvinix.feature.calendar

import androidx.compose.runtime.saveable.SaverScope

import java.time.YearMonth

// ── Saver: persist YearMonth as ISO string ──
internal object CalendarScreenYearMonthSaver1 : Function2<SaverScope, YearMonth, String> {
    /**
     * Writes yyyy-MM text, which CalendarScreenYearMonthSaver2 parses back.
     */
    override fun invoke(saverScope: SaverScope, it: YearMonth): String = it.toString()
}
