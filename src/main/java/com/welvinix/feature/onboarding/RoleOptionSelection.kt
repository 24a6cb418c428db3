/*
 * Binds one role to a selection callback, so that calling it forwards that role.
 */
package com.welvinix.feature.onboarding

import com.welvinix.core.model.UserRole

internal class RoleOptionSelection(
    private val onSelect: (UserRole) -> Unit,
    private val role: UserRole,
) : () -> Unit {
    override fun invoke() {
        onSelect(role)
    }
}
