/*
 * Saves a crew tools draft as JSON text with draftJson, the same instance the collector decodes
 * with, so both sides use one format.
 */
package com.welvinix.core.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.welvinix.core.model.CrewToolsDraft

suspend fun MutablePreferences.updateCrewTools(draft: CrewToolsDraft) {
    this[DevicePreferencesRepository.CREW_TOOLS] =
        DevicePreferencesRepository.draftJson.encodeToString(CrewToolsDraft.serializer(), draft)
}
