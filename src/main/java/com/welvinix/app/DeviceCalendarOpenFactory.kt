/*
 * Creates a fresh Compose flag for the device calendar view, starting as false.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DeviceCalendarOpenFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
