/*
 * Returns a new string state per call, holding an empty code initially.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val RestAirportCodeState = { mutableStateOf("") }
