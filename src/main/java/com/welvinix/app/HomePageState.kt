/*
 * Creates a fresh page state, starting on "home" each call.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun homePageState(): MutableState<String> = mutableStateOf("home")
