/*
 * Each call gives an independent boolean state initialised to false (unconfirmed).
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val RestAirportConfirmedState = { mutableStateOf(false) }
