/*
 * Sets the group at index to one less than the captured size, not the list's current value, and
 * reports the copied draft. An index outside the list throws.
 */
package com.welvinix.feature.tools

import com.welvinix.core.model.CrewToolsDraft

private class CabinGroupSizeDecrease(
    private val onChange: (CrewToolsDraft) -> Unit,
    private val draft: CrewToolsDraft,
    private val index: Int,
    private val size: Int
) : () -> Unit {
    override fun invoke() {
        val updated = draft.cabinGroups.toMutableList()
        updated[index] = size - 1
        onChange(draft.copy(cabinGroups = updated))
    }
}
