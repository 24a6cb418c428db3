/*
 * Calling returns fresh string state; callers share nothing between separate calls.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val ReportDelayState = { mutableStateOf("") }
