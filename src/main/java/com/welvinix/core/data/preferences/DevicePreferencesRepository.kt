package com.welvinix.core.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate keeps one store per process. Changing the file name leaves existing saved
 * values unread.
 */
private val Context.devicePreferencesStore: DataStore<Preferences> by preferencesDataStore(
    name = "mi_progra_device_preferences"
)

// Resolves the enum constant with this name, or null when none matches.
private inline fun <reified T : Enum<T>> String.toEnumOrNull(): T? =
    runCatching { enumValueOf<T>(this) }.getOrNull()
