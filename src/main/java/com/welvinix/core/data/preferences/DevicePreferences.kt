/*
 * Holds an immutable snapshot of the device-only settings, one property per setting. Each property
 * has a default that a freshly built instance takes, for example appearance "system", no
 * recipients and no account uid.
 */
package com.welvinix.core.data.preferences

import com.welvinix.core.model.CrewToolsDraft
import com.welvinix.core.model.PilotProfessionalRank
import com.welvinix.core.model.UserRole

data class DevicePreferences(
    val deviceLockEnabled: Boolean = false,
    val appearance: String = "system",
    val flightDocumentRecipients: List<String> = emptyList(),
    val flightDocumentFolderUri: String? = null,
    val onboardingComplete: Boolean = false,
    val lastAccountUID: String? = null,
    val selectedRole: UserRole? = null,
    val pilotRank: PilotProfessionalRank? = null,
    val pendingOnboardingBase: String? = null,
    val pendingOnboardingBaseOwnerUID: String? = null,
    val crewTools: CrewToolsDraft = CrewToolsDraft()
)
