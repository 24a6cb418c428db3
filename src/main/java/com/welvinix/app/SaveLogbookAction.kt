/*
 * Callback that asks the activity's model to save the logbook for its fixed role.
 */
package com.welvinix.app

import com.welvinix.core.model.UserRole

class SaveLogbookAction(
    private val activity: MainActivity,
    private val role: UserRole,
) : () -> Unit {
    override fun invoke() {
        activity.model.saveLogbook(role)
    }
}
