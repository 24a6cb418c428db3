/*
 * Unlike most flags here, this fresh boolean state starts true (open).
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val ReportingOpenState = { mutableStateOf(true) }
