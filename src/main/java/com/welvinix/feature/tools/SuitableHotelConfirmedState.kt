/*
 * Returns an independent boolean state per invocation, initially false (unconfirmed).
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val SuitableHotelConfirmedState = { mutableStateOf(false) }
