package com.welvinix.app

import com.welvinix.core.data.preferences.DevicePreferences

/** Whether a role has been chosen. */
suspend fun DevicePreferences.hasSelectedRole(): Boolean =
    selectedRole != null
