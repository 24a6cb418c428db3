/*
 * Fresh boolean state per call, false at first, so the menu starts closed.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val RosterMenuOpenState = { mutableStateOf(false) }
