/*
 * Callback that closes calendar print by passing false to setCalendarPrintOpen.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal class CloseCalendarPrint(
    private val calendarPrintOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setCalendarPrintOpen(calendarPrintOpen, false)
    }
}
