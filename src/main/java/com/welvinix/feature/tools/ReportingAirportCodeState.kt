/*
 * Each invocation returns new string state for the code, empty initially.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val ReportingAirportCodeState = { mutableStateOf("") }
