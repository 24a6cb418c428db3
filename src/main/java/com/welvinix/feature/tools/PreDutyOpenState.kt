/*
 * Each call makes a fresh Compose state flag, starting false (closed).
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val PreDutyOpenState = { mutableStateOf(false) }
