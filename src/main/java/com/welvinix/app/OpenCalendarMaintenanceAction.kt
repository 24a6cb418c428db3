/*
 * Callback that shows calendar maintenance by setting the shared open-flag state to true.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal class OpenCalendarMaintenanceAction(
    private val calendarMaintenanceOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        calendarMaintenanceOpen.value = true
    }
}
