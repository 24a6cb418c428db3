/*
 * Each call builds a new string state initialised to an empty string.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val ReportFoldState = { mutableStateOf("") }
