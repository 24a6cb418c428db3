/*
 * Each call creates a fresh, independent Compose state holding a user role, which starts as
 * UserRole.PILOT.
 */
package com.welvinix.feature.onboarding

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.welvinix.core.model.UserRole

internal object SelectedRoleState : () -> MutableState<UserRole> {
    override fun invoke(): MutableState<UserRole> = mutableStateOf(UserRole.PILOT)
}
