/*
 * Invoking creates a separate string state, empty until a value gets assigned.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val SecondNoticeState = { mutableStateOf("") }
