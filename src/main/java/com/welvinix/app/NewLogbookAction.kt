/*
 * Callback that asks the activity's model to start a new logbook for a fixed role and the pilot
 * rank saved in device preferences.
 */
package com.welvinix.app

import com.welvinix.core.data.preferences.DevicePreferences
import com.welvinix.core.model.UserRole

class NewLogbookAction(
    private val activity: MainActivity,
    private val role: UserRole,
    private val current: DevicePreferences,
) : () -> Unit {
    override fun invoke() {
        activity.model.newLogbook(role, current.pilotRank)
    }
}
