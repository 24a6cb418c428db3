package com.welvinix.app

import com.welvinix.core.data.preferences.DevicePreferences

/** Đã chọn vai trò hay chưa. */
suspend fun DevicePreferences.hasSelectedRole(): Boolean =
    selectedRole != null
