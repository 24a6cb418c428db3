/*
 * Returns a new boolean state per invocation, starting false (not yet confirmed).
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val RosterValuesConfirmedState = { mutableStateOf(false) }
