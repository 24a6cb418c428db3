package com.welvinix.feature.calendar

import androidx.compose.runtime.saveable.SaverScope

private data object CalendarModeNameSaver : SaverScope.(CalendarMode) -> String {
    /**
     * Saves only the enum name. Renaming a constant means saved state no longer restores.
     */
    override fun invoke(saverScope: SaverScope, mode: CalendarMode): String = mode.name
}
