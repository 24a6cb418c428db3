package com.welvinix.feature.family

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Creates the initial, empty selection state for the family flight tracking screen.
private object SelectedIdState : () -> MutableState<String?> { override operator fun invoke(): MutableState<String?> = mutableStateOf(null) }
