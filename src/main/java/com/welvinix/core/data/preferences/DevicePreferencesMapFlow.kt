/*
 * Exposes the stored preferences stream as a DevicePreferences stream: each collect subscribes to
 * the source and maps every snapshot through DevicePreferencesMapCollector.
 */
package com.welvinix.core.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DevicePreferencesMapFlow(
    private val source: Flow<Preferences>,
    private val repository: DevicePreferencesRepository,
) : Flow<DevicePreferences> {
    override suspend fun collect(collector: FlowCollector<DevicePreferences>) {
        source.collect(DevicePreferencesMapCollector(collector, repository))
    }
}
