/*
 * Suspends while the model recovers the latest account for the fixed role and the preferences'
 * pilot rank, returning the summary.
 */
package com.welvinix.app

import com.welvinix.core.data.preferences.DevicePreferences
import com.welvinix.core.model.UserRole

internal class RecoverLatestAccountReference(
    private val activity: MainActivity,
    private val role: UserRole,
    private val current: DevicePreferences,
) {
    suspend operator fun invoke(): AccountRecoverySummary = activity.model.recoverLatestAccount(role, current.pilotRank)
}
