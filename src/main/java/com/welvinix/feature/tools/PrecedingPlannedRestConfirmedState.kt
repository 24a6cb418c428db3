/*
 * Invoking this lambda returns a new boolean state, initially false (unconfirmed).
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val PrecedingPlannedRestConfirmedState = { mutableStateOf(false) }
