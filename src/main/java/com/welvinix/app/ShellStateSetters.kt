package com.welvinix.app

import androidx.compose.runtime.MutableState

// Setters for the shell's open flags and settings query, shared by the Open*/Close* actions.

internal fun setBackupSettingsOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

internal fun setCalendarPrintOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

internal fun setDeviceCalendarOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

internal fun setFamilyAccessOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

internal fun setSettingsQuery(state: MutableState<String>, query: String) {
    state.value = query
}
