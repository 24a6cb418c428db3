/*
 * Each call creates its own string state whose initial value is empty.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val RosterSourceState = { mutableStateOf("") }
