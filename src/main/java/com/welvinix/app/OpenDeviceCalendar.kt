/*
 * Callback that opens the device calendar by passing true to setDeviceCalendarOpen.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal class OpenDeviceCalendar(
    private val deviceCalendarOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setDeviceCalendarOpen(deviceCalendarOpen, true)
    }
}
