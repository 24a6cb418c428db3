/*
 * Each invocation produces an independent text state starting as an empty string.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val SecondNoticeTextState = { mutableStateOf("") }
