/*
 * Wraps a no-argument callback that refreshes the family access screen for a fixed role.
 */
package com.welvinix.app

import com.welvinix.core.model.UserRole

class FamilyAccessRefreshAction(
    private val activity: MainActivity,
    private val role: UserRole,
) : () -> Unit {
    override fun invoke() {
        activity.model.refreshFamilyAccessScreen(role)
    }
}
