/*
 * Saves a calendar mode as its enum name, the form CalendarModeFromName reads back.
 */
package com.welvinix.feature.calendar

import androidx.compose.runtime.saveable.SaverScope

internal data object CalendarModeNameSaver {
    operator fun invoke(saverScope: SaverScope, mode: CalendarMode): String = mode.name
}
