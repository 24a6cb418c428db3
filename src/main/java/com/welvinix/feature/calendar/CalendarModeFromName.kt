/*
 * Restores a calendar mode from its enum name; valueOf throws IllegalArgumentException on unknown
 * names.
 */
package com.welvinix.feature.calendar

internal data object CalendarModeFromName : (String) -> CalendarMode {
    override fun invoke(name: String): CalendarMode = CalendarMode.valueOf(name)
}
