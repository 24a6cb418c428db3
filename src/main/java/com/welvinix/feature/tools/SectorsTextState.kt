/*
 * Calling yields fresh string state for entered text, initially an empty string.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val SectorsTextState = { mutableStateOf("") }
