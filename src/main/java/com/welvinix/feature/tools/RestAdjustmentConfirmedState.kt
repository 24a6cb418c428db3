/*
 * Calling creates a separate boolean state beginning false, so unconfirmed by default.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val RestAdjustmentConfirmedState = { mutableStateOf(false) }
