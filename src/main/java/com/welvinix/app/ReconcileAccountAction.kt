/*
 * Asks the model to reconcile the account for the fixed role, using the pilot rank held by the
 * preferences object given at construction.
 */
package com.welvinix.app

import com.welvinix.core.data.preferences.DevicePreferences
import com.welvinix.core.model.UserRole

internal class ReconcileAccountAction(
    private val activity: MainActivity,
    private val role: UserRole,
    private val current: DevicePreferences,
) : () -> Unit {
    override fun invoke() {
        activity.model.reconcileAccount(role, current.pilotRank)
    }
}
