/*
 * Each call's string state starts as "unknown" rather than an empty string.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val SplitCombinationState = { mutableStateOf("unknown") }
