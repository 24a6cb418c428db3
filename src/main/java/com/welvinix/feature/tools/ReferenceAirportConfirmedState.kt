/*
 * Every call returns its own boolean state, starting false (unconfirmed).
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val ReferenceAirportConfirmedState = { mutableStateOf(false) }
