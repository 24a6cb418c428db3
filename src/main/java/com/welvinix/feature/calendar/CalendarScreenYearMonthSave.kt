package com.welvinix.feature.calendar

import androidx.compose.runtime.saveable.SaverScope

import java.time.YearMonth

// ── Saver: persist YearMonth as ISO string ──
internal object CalendarScreenYearMonthSave : Function2<SaverScope, YearMonth, String> {
    /**
     * Writes yyyy-MM text, which CalendarScreenYearMonthRestore parses back.
     */
    override fun invoke(saverScope: SaverScope, it: YearMonth): String = it.toString()
}
