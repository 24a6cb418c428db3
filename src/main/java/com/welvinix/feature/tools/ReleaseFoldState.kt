/*
 * Invocation creates an independent string state whose starting value is empty.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val ReleaseFoldState = { mutableStateOf("") }
