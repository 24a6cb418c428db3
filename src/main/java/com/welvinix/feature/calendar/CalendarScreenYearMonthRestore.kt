/*
 * Parses the yyyy-MM text written by CalendarScreenYearMonthSave back into a YearMonth, and throws
 * on malformed text.
 */
package com.welvinix.feature.calendar

import java.time.YearMonth

internal object CalendarScreenYearMonthRestore : Function1<String, YearMonth> {
    override fun invoke(it: String): YearMonth = YearMonth.parse(it)
}
