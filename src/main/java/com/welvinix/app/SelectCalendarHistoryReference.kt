/*
 * A one-argument function object that hands a chosen CalendarHistoryEntity unchanged to
 * MainState.selectCalendarHistory.
 */
package com.welvinix.app

import com.welvinix.core.data.local.CalendarHistoryEntity

class SelectCalendarHistoryReference(private val receiver: MainState) : (CalendarHistoryEntity) -> Unit {

    override fun invoke(entry: CalendarHistoryEntity) = receiver.selectCalendarHistory(entry)
}
