package com.welvinix.feature.calendar

/**
 * The calendar's three views; the name is what gets saved across recreation.
 */
internal enum class CalendarMode { MONTH, LIST, ROTATIONS }
