/*
 * Removes the cabin group at index from a copy of the draft and reports the copy through onChange.
 * An out-of-range index removes nothing.
 */
package com.welvinix.feature.tools

import com.welvinix.core.model.CrewToolsDraft

private class CabinGroupRemove(
    private val onChange: (CrewToolsDraft) -> Unit,
    private val draft: CrewToolsDraft,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        val updated = draft.cabinGroups.filterIndexed { i, _ -> i != index }
        onChange(draft.copy(cabinGroups = updated))
    }
}
