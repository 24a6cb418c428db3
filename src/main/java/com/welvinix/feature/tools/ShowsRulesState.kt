/*
 * New boolean state per call, starting false, so rules start hidden.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val ShowsRulesState = { mutableStateOf(false) }
