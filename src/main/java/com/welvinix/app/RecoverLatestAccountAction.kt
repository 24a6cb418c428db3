/*
 * Suspending callback that asks the activity's model to recover the latest account for the fixed
 * role and the snapshot's pilot rank, then returns the summary it gives.
 */
package com.welvinix.app

import com.welvinix.core.data.preferences.DevicePreferences
import com.welvinix.core.model.UserRole

internal class RecoverLatestAccountAction(
    private val activity: MainActivity,
    private val role: UserRole,
    private val current: DevicePreferences
) : suspend () -> AccountRecoverySummary {
    override suspend fun invoke(): AccountRecoverySummary {
        return activity.model.recoverLatestAccount(role, current.pilotRank)
    }
}
