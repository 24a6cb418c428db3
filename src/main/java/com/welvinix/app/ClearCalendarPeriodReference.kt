/*
 * A two-date function object that passes start and end unchanged to MainState.clearCalendarPeriod.
 */
package com.welvinix.app

import java.time.LocalDate

class ClearCalendarPeriodReference(private val receiver: MainState) : (LocalDate, LocalDate) -> Unit {

    override fun invoke(start: LocalDate, end: LocalDate) = receiver.clearCalendarPeriod(start, end)
}
