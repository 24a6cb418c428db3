/*
 * Callback that opens the logbook named by the given string for a fixed role through the
 * activity's model.
 */
package com.welvinix.app

import com.welvinix.core.model.UserRole

class OpenLogbookAction(
    private val activity: MainActivity,
    private val role: UserRole,
) : (String) -> Unit {
    override fun invoke(it: String) {
        activity.model.openLogbook(it, role)
    }
}
