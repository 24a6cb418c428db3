/*
 * Appends a new cabin group of size two to a copy of the draft and passes the copy to onChange.
 */
package com.welvinix.feature.tools

import com.welvinix.core.model.CrewToolsDraft

private class CabinGroupAdd(
    private val onChange: (CrewToolsDraft) -> Unit,
    private val draft: CrewToolsDraft
) : () -> Unit {
    override fun invoke() {
        onChange(draft.copy(cabinGroups = draft.cabinGroups + 2))
    }
}
