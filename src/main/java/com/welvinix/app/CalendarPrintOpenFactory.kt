/*
 * Creates a fresh Compose flag for the calendar print view, starting as false.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CalendarPrintOpenFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
