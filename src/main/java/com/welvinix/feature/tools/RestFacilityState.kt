/*
 * Invocation yields a fresh mutable string state that starts out empty.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val RestFacilityState = { mutableStateOf("") }
