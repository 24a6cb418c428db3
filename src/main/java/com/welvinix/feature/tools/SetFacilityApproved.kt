/*
 * Boolean callback that writes each checked flag into facilityApproved, so readers of that state
 * recompose.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetFacilityApproved(private val facilityApproved: MutableState<Boolean>) :
    (Boolean) -> Unit {
    override operator fun invoke(checked: Boolean) {
        facilityApproved.value = checked
    }
}
