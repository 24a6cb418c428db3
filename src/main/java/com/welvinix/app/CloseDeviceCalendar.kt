/*
 * Callback that closes the device calendar by passing false to setDeviceCalendarOpen on the shared
 * flag.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal class CloseDeviceCalendar(
    private val deviceCalendarOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setDeviceCalendarOpen(deviceCalendarOpen, false)
    }
}
