/*
 * Forwards an id and an accept-or-reject flag, plus the role fixed at construction, to the
 * activity's roster resolution.
 */
package com.welvinix.app

import com.welvinix.core.model.UserRole

internal class ResolveRosterAction(
    private val activity: MainActivity,
    private val role: UserRole
) : (String, Boolean) -> Unit {
    override fun invoke(id: String, accepted: Boolean) {
        activity.model.resolveRoster(id, accepted, role)
    }
}
