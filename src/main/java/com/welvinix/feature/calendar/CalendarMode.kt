package com.welvinix.feature.calendar

/**
 * Private to this file, so no other file can refer to these modes.
 */
private enum class CalendarMode { MONTH, LIST, ROTATIONS }
