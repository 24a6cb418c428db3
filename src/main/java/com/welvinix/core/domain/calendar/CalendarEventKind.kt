/*
 * Enumerates the categories of calendar entries, from flights to meetings.
 */
package com.welvinix.core.domain.calendar

enum class CalendarEventKind {
    FLIGHT,
    STANDBY,
    RESERVE,
    TRANSPORT,
    HOTEL,
    LEAVE,
    VACATION,
    TRAINING,
    SIMULATOR,
    MEETING,
    OTHER,
}
