/*
 * Each invocation creates separate text state holding an empty string initially.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val PreviousExtensionsTextState = { mutableStateOf("") }
