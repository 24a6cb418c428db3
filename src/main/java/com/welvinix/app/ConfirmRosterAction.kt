/*
 * Confirms the roster through the activity's model, pairing the role fixed at construction with
 * the pilot rank from the preferences snapshot.
 */
package com.welvinix.app

import com.welvinix.core.data.preferences.DevicePreferences
import com.welvinix.core.model.UserRole

internal class ConfirmRosterAction(
    private val activity: MainActivity,
    private val role: UserRole,
    private val current: DevicePreferences
) : () -> Unit {
    override fun invoke() {
        activity.model.confirmRoster(role, current.pilotRank)
    }
}
