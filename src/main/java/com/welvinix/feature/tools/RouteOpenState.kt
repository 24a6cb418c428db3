/*
 * Each call returns new boolean state starting true, so initially open.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val RouteOpenState = { mutableStateOf(true) }
