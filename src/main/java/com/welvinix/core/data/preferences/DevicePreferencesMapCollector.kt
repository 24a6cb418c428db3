/*
 * Turns each preferences snapshot it receives into one DevicePreferences value and forwards it to
 * the wrapped collector, filling in defaults for entries that are absent or not recognised.
 * DevicePreferencesMapFlow puts it around its downstream collector, so this mapping runs once for
 * each upstream emission.
 */
package com.welvinix.core.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.welvinix.core.model.CrewToolsDraft
import com.welvinix.core.model.PilotProfessionalRank
import com.welvinix.core.model.UserRole
import kotlinx.coroutines.flow.FlowCollector

class DevicePreferencesMapCollector<T>(
    private val collector: FlowCollector<DevicePreferences>,
    private val repository: DevicePreferencesRepository,
) : FlowCollector<T> {
    /**
     * Missing boolean flags read as false, while the folder URI, account UID and pending
     * onboarding base fields stay null when their keys are absent.
     */
    override suspend fun emit(value: T) {
        // The incoming value is read as a Preferences snapshot, and every key below comes from
        // DevicePreferencesRepository.
        val preferences = value as Preferences
        // Appearance keeps only system, light or dark, so a stored value such as sepia maps to
        // system. Recipients are split on newlines and blank lines are dropped, so two addresses
        // with an empty line between them give two entries. Role and rank must match an enum name
        // exactly, and an unknown name becomes null rather than a default.
        collector.emit(
            DevicePreferences(
                deviceLockEnabled = preferences[DevicePreferencesRepository.DEVICE_LOCK] ?: false,
                appearance = preferences[DevicePreferencesRepository.APPEARANCE]
                    ?.takeIf { it in setOf("system", "light", "dark") }
                    ?: "system",
                flightDocumentRecipients = preferences[DevicePreferencesRepository.FLIGHT_DOCUMENT_RECIPIENTS]
                    ?.split('\n')
                    ?.filter { it.isNotBlank() }
                    .orEmpty(),
                flightDocumentFolderUri = preferences[DevicePreferencesRepository.FLIGHT_DOCUMENT_FOLDER_URI],
                onboardingComplete = preferences[DevicePreferencesRepository.ONBOARDING_COMPLETE] ?: false,
                lastAccountUID = preferences[DevicePreferencesRepository.LAST_ACCOUNT_UID],
                selectedRole = preferences[DevicePreferencesRepository.SELECTED_ROLE]?.let { name ->
                    UserRole.entries.firstOrNull { role -> role.name == name }
                },
                pilotRank = preferences[DevicePreferencesRepository.PILOT_RANK]?.let { name ->
                    PilotProfessionalRank.entries.firstOrNull { rank -> rank.name == name }
                },
                pendingOnboardingBase = preferences[DevicePreferencesRepository.ONBOARDING_BASE],
                pendingOnboardingBaseOwnerUID = preferences[DevicePreferencesRepository.ONBOARDING_BASE_OWNER],
                // An unreadable stored draft falls back to an empty one
                crewTools = preferences[DevicePreferencesRepository.CREW_TOOLS]
                    ?.let {
                        runCatching {
                            DevicePreferencesRepository.draftJson.decodeFromString(CrewToolsDraft.serializer(), it)
                        }.getOrNull()
                    }
                    ?: CrewToolsDraft(),
            ),
        )
    }
}
