/*
 * Produces a new mutable string state per call, beginning as empty.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val ReferenceAirportCodeState = { mutableStateOf("") }
