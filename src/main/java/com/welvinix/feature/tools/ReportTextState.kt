/*
 * Produces independent text state per invocation, starting from an empty string.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val ReportTextState = { mutableStateOf("") }
