/*
 * Callback that opens calendar print by passing true to setCalendarPrintOpen.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal class OpenCalendarPrint(
    private val calendarPrintOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setCalendarPrintOpen(calendarPrintOpen, true)
    }
}
