/*
 * Calling this yields a new string state; empty means no choice yet.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.mutableStateOf

internal val RecurrentRecoveryChoiceState = { mutableStateOf("") }
