/*
 * Holds a list; in-place mutation won't notify Compose, so assign new lists.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val RouteCodesState = { mutableStateOf(arrayListOf<String>()) }
