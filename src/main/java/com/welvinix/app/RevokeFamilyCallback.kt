/*
 * Asks the model to revoke a family entry, identified by the given string, for the fixed role.
 */
package com.welvinix.app

import com.welvinix.core.model.UserRole

internal class RevokeFamilyCallback(
    private val activity: MainActivity,
    private val role: UserRole,
) : (String) -> Unit {
    override fun invoke(it: String) {
        activity.model.revokeFamily(role, it)
    }
}
