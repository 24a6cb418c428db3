/*
 * Serializable calendar snapshot whose constructor rejects unexpected schema versions, months or
 * event counts.
 */
package com.welvinix.core.model.contracts

import kotlinx.serialization.Serializable

@Serializable
data class SharedCalendarV1(
    val schemaVersion: Int,
    val owner: SharedCalendarOwnerV1,
    val calendar: SharedCalendarBodyV1,
    val revision: String,
    val updatedAt: String,
) {
    /**
     * A failed require throws IllegalArgumentException, so decoding invalid data fails outright.
     */
    init {
        require(schemaVersion == 2)
        // Month is zero-based.
        require(calendar.month in 0..11)
        require(calendar.events.size <= 500)
    }
}
