/*
 * Gives each call site its own query text state that starts empty and, through rememberSaveable,
 * survives recomposition and saved-state restoration.
 */
package com.welvinix.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
fun createSettingsQueryState(): MutableState<String> = rememberSaveable { mutableStateOf("") }
